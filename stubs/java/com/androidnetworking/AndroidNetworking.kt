// Stand-in for Fast Android Networking's entry point, written for this app: Api posts JSON with
// AndroidNetworking.post(url) and FormActivity uploads an image with AndroidNetworking.upload(url).
package com.androidnetworking

import com.androidnetworking.common.MultipartRequestBuilder
import com.androidnetworking.common.PostRequestBuilder
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object AndroidNetworking {

    private val threadCount = AtomicInteger()

    /**
     * Every request runs on this dispatcher's threads, off the main thread. They are daemon
     * threads, so a pending request never keeps the process alive.
     */
    private val dispatcher = Dispatcher(
        ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue()) { task ->
            Thread(task, "AndroidNetworking-${threadCount.incrementAndGet()}").apply { isDaemon = true }
        })

    /** The client of requests that do not bring their own with setOkHttpClient. */
    private val defaultClient: OkHttpClient = OkHttpClient.Builder().dispatcher(dispatcher).build()

    /** Starts a POST request to [url]. */
    fun post(url: String): PostRequestBuilder = PostRequestBuilder(url)

    /** Starts a multipart/form-data POST request to [url]. */
    fun upload(url: String): MultipartRequestBuilder = MultipartRequestBuilder(url)

    /**
     * The client a request runs with: the caller's own (keeping its timeouts and interceptors) but
     * on the shared daemon dispatcher, or the default one.
     */
    internal fun clientFor(client: OkHttpClient?): OkHttpClient =
        client?.newBuilder()?.dispatcher(dispatcher)?.build() ?: defaultClient
}
