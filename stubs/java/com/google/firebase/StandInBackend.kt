// Support for the Firebase stand-ins (database, remote config, analytics, instance id), written
// for this app: where the data server is, how it is read, and the app's Context they need.
package com.google.firebase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The data lives on a server as one JSON tree, read in Firebase's REST form: GET <base>/<path>.json
 * answers the JSON value at that path, or null when there is none. The base URL is read from the
 * system property [URL_PROPERTY] at each request; without it there is no server at all.
 */
internal object StandInBackend {

    const val URL_PROPERTY = "penaltystrike.firebaseUrl"

    val mainHandler = Handler(Looper.getMainLooper())

    private val threadCount = AtomicInteger()

    /** Runs the reads and the polling, on daemon threads, never on the main thread. */
    val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { task ->
        Thread(task, "Firebase-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** The context kept from a caller that had one, for when the application cannot be found. */
    @Volatile
    private var keptContext: Context? = null

    /** The server's base URL without a trailing slash, or null when none is set. */
    fun baseUrl(): String? =
        System.getProperty(URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /**
     * Reads the JSON value at [path] (e.g. "maintenance" or "remoteConfig"); JsonNull when the
     * path holds nothing. Throws [ServerException] for a status outside 2xx, IOException when the
     * server cannot be reached or answers something that is not JSON.
     */
    fun read(base: String, path: String): JsonElement {
        val request = Request.Builder().url("$base/${path.trim('/')}.json").get().build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw ServerException(response.code, text)
            }
            return try {
                JsonParser.parseString(text)
            } catch (e: JsonParseException) {
                throw IOException("Not JSON at $path: $text", e)
            }
        }
    }

    /** Remembers [context]'s application for [applicationContext]. */
    fun keep(context: Context) {
        keptContext = context.applicationContext ?: context
    }

    /**
     * The running application, found through the framework's ActivityThread (present on devices
     * and under Robolectric), else the context kept from a caller; null when neither is there.
     */
    fun applicationContext(): Context? {
        val current = try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as? Context
        } catch (e: Exception) {
            null
        }
        return current ?: keptContext
    }

    /** A status outside 2xx from the data server, with its body text. */
    class ServerException(val status: Int, val body: String) : IOException("HTTP $status: $body")
}
