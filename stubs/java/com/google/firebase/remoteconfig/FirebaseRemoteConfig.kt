// Stand-in for Firebase Remote Config, written for this app: MainActivity and LobbyActivity set
// defaults from R.xml.remote_config_defaults, fetch(0) and activate, then read flags with getBoolean.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandInBackend
import com.google.gson.JsonElement
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

/**
 * Config values by key: the activated values fetched from the data server's "remoteConfig" node
 * (GET <base>/remoteConfig.json, a JSON object of key to value), else the defaults from the app's
 * XML, else nothing. Values are kept in memory for the running application.
 */
class FirebaseRemoteConfig private constructor() {

    /** The values of one application; a new application (a new test) starts afresh. */
    private class State(val application: Context?) {
        val defaults = HashMap<String, String>()
        val active = HashMap<String, String>()
        var fetched: Map<String, String>? = null
        var lastFetchMillis = 0L
    }

    private var state = State(null)

    /** This application's values; the caller holds the lock on this object. */
    private fun state(): State {
        val application = StandInBackend.applicationContext()
        if (state.application !== application) {
            state = State(application)
        }
        return state
    }

    /**
     * Replaces the defaults with the entries of the XML resource [resourceId], written as
     * <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
     */
    fun setDefaults(resourceId: Int) {
        val context = StandInBackend.applicationContext()
            ?: throw IllegalStateException("No application to read the defaults resource from")
        val entries = HashMap<String, String>()
        context.resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "entry") {
                            key = null
                            value = null
                        }
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        val ended = parser.name
                        if (ended == "entry" && !key.isNullOrEmpty()) {
                            entries[key!!] = value ?: ""
                        }
                        tag = null
                    }
                }
                event = parser.next()
            }
        }
        synchronized(this) {
            state().defaults.apply {
                clear()
                putAll(entries)
            }
        }
    }

    /**
     * Reads the server's values, to be used after [activate]. When the last fetch is less than
     * [minimumFetchIntervalInSeconds] old, the values already fetched are kept and nothing is read.
     * Succeeds with nothing new when no server URL is set; fails when the server cannot be read
     * or its "remoteConfig" node is not a JSON object. Completes on the main looper.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val completion = TaskCompletionSource<Void>()
        val base = StandInBackend.baseUrl()
        val recent = synchronized(this) {
            System.currentTimeMillis() - state().lastFetchMillis < minimumFetchIntervalInSeconds * 1000
        }
        if (base == null || recent) {
            StandInBackend.mainHandler.post { completion.setResult(null) }
            return completion.task
        }

        StandInBackend.executor.execute {
            val failure: Exception? = try {
                val values = toStrings(StandInBackend.read(base, "remoteConfig"))
                synchronized(this) {
                    state().apply {
                        fetched = values
                        lastFetchMillis = System.currentTimeMillis()
                    }
                }
                null
            } catch (e: Exception) {
                e
            }
            StandInBackend.mainHandler.post {
                if (failure == null) completion.setResult(null) else completion.setException(failure)
            }
        }
        return completion.task
    }

    /**
     * Makes the values of the last fetch the ones read, in place of any activated before. The
     * result is true when there were fetched values not yet activated.
     */
    fun activate(): Task<Boolean> {
        val activated = synchronized(this) {
            val current = state()
            val fetched = current.fetched
            if (fetched != null) {
                current.active.clear()
                current.active.putAll(fetched)
                current.fetched = null
            }
            fetched != null
        }
        return Tasks.forResult(activated)
    }

    /** The value of [key] read as a boolean: true only for "true" in any case; false when unset. */
    fun getBoolean(key: String): Boolean {
        val value = synchronized(this) {
            val current = state()
            current.active[key] ?: current.defaults[key]
        }
        return value?.trim().equals("true", ignoreCase = true)
    }

    /** The "remoteConfig" node as key to text; an absent node holds no values. */
    private fun toStrings(json: JsonElement): Map<String, String> = when {
        json.isJsonNull -> emptyMap()
        json.isJsonObject -> json.asJsonObject.entrySet().associate { (key, value) ->
            key to if (value.isJsonPrimitive) value.asString else value.toString()
        }
        else -> throw IOException("remoteConfig is not a JSON object: $json")
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
