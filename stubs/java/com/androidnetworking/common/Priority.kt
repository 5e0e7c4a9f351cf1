// Stand-in for Fast Android Networking's request priority, written for this app: FormActivity asks
// for Priority.HIGH on its image upload.
package com.androidnetworking.common

/**
 * A request's priority. Requests run on OkHttp's dispatcher, which starts calls in the order they
 * are made, so the priority orders nothing.
 */
enum class Priority {
    HIGH
}
