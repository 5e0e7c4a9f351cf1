// Stand-in for Firebase Instance ID's result, written for this app: MainActivity reads
// task.result?.token and registers it with the server as the user's device.
package com.google.firebase.iid

/** The install's token. */
class InstanceIdResult internal constructor(val token: String)
