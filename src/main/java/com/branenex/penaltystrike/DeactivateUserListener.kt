/*
 * Implements a JSON request listener whose success and error callbacks both deliberately do
 * nothing, for calls whose result is ignored.
 */
package com.branenex.penaltystrike

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONObject

internal class DeactivateUserListener : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {
        // Nothing to do
    }

    override fun onError(anError: ANError?) {
        // Nothing to do
    }
}
