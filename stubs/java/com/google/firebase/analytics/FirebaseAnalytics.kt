// Stand-in for Firebase Analytics, written for this app: LobbyActivity, ShopActivity and the shop
// adapters log click and play events (e.g. "ps_open_shop") with no parameters.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.StandInBackend

/** Writes each logged event to the log under the tag "FirebaseAnalytics". */
class FirebaseAnalytics private constructor() {

    /** Logs [name] with its [params], e.g. "logEvent ps_open_shop {}". */
    fun logEvent(name: String, params: Bundle?) {
        val fields = params?.keySet()?.sorted()?.joinToString(", ") { key ->
            @Suppress("DEPRECATION")
            "$key=${params.get(key)}"
        } ?: ""
        Log.i(TAG, "logEvent $name {$fields}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            StandInBackend.keep(context)
            return instance
        }
    }
}
