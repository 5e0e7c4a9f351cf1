// Stand-in for Fast Android Networking's JSON object callback, written for this app: the app's
// listeners override onResponse with JSONObject or JSONObject?, which only a Java interface allows.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Receives a request's answer parsed as a JSON object, or the error. Both are called on the main
 * looper, at most once, and never after the request is cancelled.
 */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
