// Stand-in for Firebase Instance ID, written for this app: MainActivity gets the install's token
// from FirebaseInstanceId.getInstance().instanceId to register the device.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.StandInBackend
import java.util.UUID

/**
 * Gives the install's token: a random UUID made the first time and kept in the app's
 * SharedPreferences, so the same token comes back until the app's data is cleared.
 */
class FirebaseInstanceId private constructor() {

    /** Completes on the main looper with the token, or fails when no application is running. */
    val instanceId: Task<InstanceIdResult>
        get() {
            val completion = TaskCompletionSource<InstanceIdResult>()
            StandInBackend.executor.execute {
                val result = try {
                    Result.success(InstanceIdResult(token()))
                } catch (e: Exception) {
                    Result.failure(e)
                }
                StandInBackend.mainHandler.post {
                    result.fold(
                        { completion.setResult(it) },
                        { completion.setException(it as? Exception ?: RuntimeException(it)) })
                }
            }
            return completion.task
        }

    /** The kept token, made and kept first if there is none. */
    private fun token(): String = synchronized(this) {
        val context = StandInBackend.applicationContext()
            ?: throw IllegalStateException("No application to keep the instance token in")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    companion object {
        private const val PREFS = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"

        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
