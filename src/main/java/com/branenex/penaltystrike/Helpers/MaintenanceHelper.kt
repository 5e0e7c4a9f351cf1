/*
 * Watches a Firebase Realtime Database flag, and each time it reads true, fetches the maintenance
 * schedule once from a second node and shows a dialog. One of that dialog's callbacks stops
 * listening and ends the process. Listening starts as soon as the helper is constructed and stays
 * active until detach is called.
 */
package com.branenex.penaltystrike.Helpers

import android.content.Context

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.R

import kotlin.system.exitProcess

class MaintenanceHelper(private val currentContext: Context) {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    private val maintenanceRef: DatabaseReference = database.getReference("maintenance")
    private val maintenanceMessageRef: DatabaseReference = database.getReference("maintenanceMessage")
    /**
     * This must be declared after the references above because its initializer uses them, and
     * Kotlin runs property initializers in declaration order. addValueEventListener returns the
     * listener, which is kept here so detach can remove it.
     */
    private var maintenanceListener: ValueEventListener = maintenanceRef.addValueEventListener(
        object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The raw value is turned into a string and parsed case-insensitively, so only a
                // value reading "true" triggers the dialog. A missing node becomes "null" and
                // counts as false.
                if (java.lang.Boolean.parseBoolean(dataSnapshot.value.toString())) {
                    maintenanceMessageRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // The default values in MaintenanceMessage give Firebase the
                            // no-argument constructor it needs. If the node is absent, item is
                            // null and both dates appear as "null" in the message.
                            val item = dataSnapshot.getValue(MaintenanceMessage::class.java!!)
                            val currentScheduleMsg = currentContext.getString(R.string.scheduleMaintenanceError,
                                item?.dateStart, item?.dateEnd)

                            UIHelper.showAlertDialog(currentContext,
                                currentScheduleMsg,
                                DialogType.OK,
                                {
                                },
                                {
                                    // The second callback removes the flag listener and then ends
                                    // the process with status -1, while the first callback does
                                    // nothing.
                                    detach()
                                    exitProcess(-1)
                            })
                        }

                        // Read failures in either listener are ignored, so no dialog appears.
                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                }

            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value

            }

        })

    fun detach() {
        maintenanceRef.removeEventListener(maintenanceListener)
    }

    data class MaintenanceMessage(
        val dateEnd: String = "",
        val dateStart: String = ""
    )
}
