// Stand-in for Fast Android Networking's POST request builder, written for this app: Api adds
// headers and a JSON body, and gives its token request an OkHttpClient with a short timeout.
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PostRequestBuilder internal constructor(private val url: String) {

    private val headers = Headers.Builder()
    private var body: RequestBody = ByteArray(0).toRequestBody(null)
    private var okHttpClient: OkHttpClient? = null

    /** Adds a request header; a header added twice is sent twice. */
    fun addHeaders(key: String, value: String): PostRequestBuilder {
        headers.add(key, value)
        return this
    }

    /** Sends [jsonObject] as the body, as application/json in UTF-8. */
    fun addJSONObjectBody(jsonObject: JSONObject): PostRequestBuilder {
        body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return this
    }

    /** Runs the request with [okHttpClient]'s settings (timeouts, interceptors). */
    fun setOkHttpClient(okHttpClient: OkHttpClient): PostRequestBuilder {
        this.okHttpClient = okHttpClient
        return this
    }

    fun build(): ANRequest<ANRequest<*>> =
        ANRequest(AndroidNetworking.clientFor(okHttpClient), url, headers.build(), body)
}
