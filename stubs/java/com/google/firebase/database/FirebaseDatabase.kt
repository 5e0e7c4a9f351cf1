// Stand-in for Firebase Realtime Database's entry point, written for this app: MainActivity and
// MaintenanceHelper take references to "maintenance" and "maintenanceMessage" from it.
package com.google.firebase.database

/** The database on the data server named by the system property penaltystrike.firebaseUrl. */
class FirebaseDatabase private constructor() {

    /** The node at [path], e.g. "maintenance" or "a/b". */
    fun getReference(path: String): DatabaseReference = DatabaseReference(path.trim('/'))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
