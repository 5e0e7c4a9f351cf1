// Stand-in for Fast Android Networking's multipart upload builder, written for this app:
// FormActivity uploads the winner's image file with the username as a form field.
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import java.io.File
import java.net.URLConnection
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MultipartRequestBuilder internal constructor(private val url: String) {

    private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

    /** Adds [file] as the form part [key], typed from its name (e.g. image/jpeg for a .jpg). */
    fun addMultipartFile(key: String, file: File): MultipartRequestBuilder {
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        parts.addFormDataPart(key, file.name, file.asRequestBody(type.toMediaType()))
        return this
    }

    /** Adds the text form field [key] = [value]. */
    fun addMultipartParameter(key: String, value: String): MultipartRequestBuilder {
        parts.addFormDataPart(key, value)
        return this
    }

    /**
     * Accepted for the callers; OkHttp's dispatcher starts calls in the order they are made, so
     * [priority] changes nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setPriority(priority: Priority): MultipartRequestBuilder = this

    /** A multipart body needs at least one part; the file or a parameter must be added first. */
    fun build(): ANRequest<ANRequest<*>> =
        ANRequest(AndroidNetworking.clientFor(null), url, Headers.Builder().build(), parts.build())
}
