// Stand-in for Fast Android Networking's JSON array callback, written for this app: the app's
// listeners override onResponse with JSONArray or JSONArray?, which only a Java interface allows.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

/**
 * Receives a request's answer parsed as a JSON array, or the error. Both are called on the main
 * looper, at most once, and never after the request is cancelled.
 */
public interface JSONArrayRequestListener {

    void onResponse(JSONArray response);

    void onError(ANError anError);
}
