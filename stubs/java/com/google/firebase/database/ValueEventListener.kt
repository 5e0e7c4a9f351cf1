// Stand-in for Firebase Realtime Database's value listener, written for this app: MainActivity and
// MaintenanceHelper watch the "maintenance" flag and read "maintenanceMessage" once.
package com.google.firebase.database

/** Receives a node's value (on the main looper), or why it could not be read. */
interface ValueEventListener {

    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
