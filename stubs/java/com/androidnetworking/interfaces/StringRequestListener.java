// Stand-in for Fast Android Networking's text callback, written for this app: the app's listeners
// override onResponse with String and onError with ANError or ANError?, which only a Java
// interface allows.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Receives a request's answer body as text, or the error. Both are called on the main looper, at
 * most once, and never after the request is cancelled.
 */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
