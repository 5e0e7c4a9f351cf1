// Stand-in for Firebase Realtime Database's read error, written for this app: what
// ValueEventListener.onCancelled receives when the data server cannot be read.
package com.google.firebase.database

/**
 * Why a read failed: [code] is the data server's HTTP status, or 0 when it could not be reached;
 * [message] says what happened.
 */
class DatabaseError internal constructor(val code: Int, val message: String)
