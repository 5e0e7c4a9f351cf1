// Stand-in for Fast Android Networking's built request, written for this app: Api returns it as
// ANRequest<ANRequest<*>>, callers run it with getAsJSONObject / getAsJSONArray / getAsString,
// FormActivity follows its upload progress, and dialogs cancel(true) it when they close.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One HTTP request, run once by one of the getAs* calls.
 *
 * The call runs on OkHttp's threads; its listener is called on the main looper: onResponse for a
 * 2xx answer whose body parses as asked, onError otherwise (see [ANError]). After cancel, no
 * listener of this request is called any more.
 *
 * T only carries the type the callers declare, ANRequest<ANRequest<*>>; no member depends on it.
 */
class ANRequest<T> internal constructor(
    private val client: OkHttpClient,
    private val url: String,
    private val headers: Headers,
    private val body: RequestBody
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    @Volatile
    private var uploadProgressListener: UploadProgressListener? = null

    /** Follows the writing of the request body; set it before a getAs* call starts the request. */
    fun setUploadProgressListener(listener: UploadProgressListener): ANRequest<T> {
        uploadProgressListener = listener
        return this
    }

    /** Runs the request; the answer body must be a JSON object. */
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        execute({ JSONObject(it) }, listener::onResponse, listener::onError)
    }

    /** Runs the request; the answer body must be a JSON array. */
    fun getAsJSONArray(listener: JSONArrayRequestListener) {
        execute({ JSONArray(it) }, listener::onResponse, listener::onError)
    }

    /** Runs the request; the answer body is handed on as text. */
    fun getAsString(listener: StringRequestListener) {
        execute({ it }, listener::onResponse, listener::onError)
    }

    /**
     * Stops this request: no listener is called afterwards. With [forceCancel] the HTTP call in
     * flight is also aborted; without it the call runs to its end and its answer is dropped.
     */
    fun cancel(forceCancel: Boolean) {
        cancelled = true
        if (forceCancel) {
            call?.cancel()
        }
    }

    private fun <R> execute(parse: (String) -> R, onResponse: (R) -> Unit, onError: (ANError) -> Unit) {
        check(call == null) { "The request to $url has already been run" }

        val progressListener = uploadProgressListener
        val requestBody = if (progressListener == null) body else ProgressRequestBody(body) { written, total ->
            deliver { progressListener.onProgress(written, total) }
        }
        val request = Request.Builder().url(url).headers(headers).post(requestBody).build()
        val newCall = client.newCall(request)
        call = newCall
        if (cancelled) {
            newCall.cancel()
            return
        }

        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver {
                    onError(ANError(0, null, "connectionError", e.message ?: e.toString(), e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = try {
                    response.use { it.body?.string() ?: "" }
                } catch (e: IOException) {
                    deliver {
                        onError(ANError(response.code, null, "connectionError", e.message ?: e.toString(), e))
                    }
                    return
                }

                if (!response.isSuccessful) {
                    deliver {
                        onError(ANError(response.code, text, "responseFromServerError", "HTTP ${response.code}"))
                    }
                    return
                }

                val parsed = try {
                    parse(text)
                } catch (e: JSONException) {
                    deliver {
                        onError(ANError(response.code, text, "parseError", e.message ?: e.toString(), e))
                    }
                    return
                }
                deliver { onResponse(parsed) }
            }
        })
    }

    /** Runs [block] on the main looper unless the request has been cancelled by then. */
    private fun deliver(block: () -> Unit) {
        mainHandler.post {
            if (!cancelled) {
                block()
            }
        }
    }

    /**
     * Hands [delegate]'s bytes on to the connection, reporting the running count after each write.
     * The count is reported only when the body's length is known, so the total is never 0 or -1.
     */
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (Long, Long) -> Unit
    ) : RequestBody() {

        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val counting = object : ForwardingSink(sink) {
                private var written = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    if (total > 0) {
                        onProgress(written, total)
                    }
                }
            }.buffer()
            delegate.writeTo(counting)
            counting.flush()
        }
    }
}
