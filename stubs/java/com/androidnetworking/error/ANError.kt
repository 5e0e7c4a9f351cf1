// Stand-in for Fast Android Networking's request error, written for this app: callers read
// errorCode (400 means a bad request), errorBody (parsed as the server's error model) and message.
package com.androidnetworking.error

/**
 * What a request's onError receives.
 *
 * errorCode is the HTTP status, or 0 when no response arrived (connection failure). errorBody is
 * the response body text, or null when there was no response. errorDetail names the kind of
 * failure: "responseFromServerError" for a status outside 2xx, "parseError" for a 2xx answer whose
 * body is not what the listener asked for, "connectionError" when no response arrived.
 */
class ANError(
    val errorCode: Int,
    val errorBody: String?,
    val errorDetail: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
