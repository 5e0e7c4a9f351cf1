// Stand-in for Firebase Realtime Database's reference, written for this app: MainActivity and
// MaintenanceHelper watch "maintenance" until they detach, and read "maintenanceMessage" once.
package com.google.firebase.database

import com.google.firebase.StandInBackend
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The node at [path] of the data server's JSON tree. Values are read with GET <base>/<path>.json
 * off the main thread; listeners are called on the main looper. Without a server URL the database
 * reads as empty: every listener gets one snapshot whose value is null.
 */
class DatabaseReference internal constructor(private val path: String) {

    /**
     * Calls [listener] with the current value once it is first read, then again each time the
     * value on the server changes (the server is read every [POLL_INTERVAL_MS] ms), until
     * [removeEventListener]. A failed read calls onCancelled and ends the watch.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val watch = Watch(listener)
        synchronized(watches) { watches.add(watch) }
        watch.start()
        return listener
    }

    /** Reads the value once and calls [listener] once, with the value or the failure. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val base = StandInBackend.baseUrl()
        if (base == null) {
            StandInBackend.mainHandler.post { listener.onDataChange(DataSnapshot(JsonNull.INSTANCE)) }
            return
        }
        StandInBackend.executor.execute {
            val result = readOrError(base)
            StandInBackend.mainHandler.post {
                when (result) {
                    is JsonElement -> listener.onDataChange(DataSnapshot(result))
                    is DatabaseError -> listener.onCancelled(result)
                }
            }
        }
    }

    /** Ends every watch of [listener] on this path; it is called no more, even for reads under way. */
    fun removeEventListener(listener: ValueEventListener) {
        val removed = synchronized(watches) {
            watches.filter { it.path == path && it.listener === listener }.also { watches.removeAll(it) }
        }
        removed.forEach { it.stop() }
    }

    /** The value at this path, or the error the read ended with. */
    private fun readOrError(base: String): Any = try {
        StandInBackend.read(base, path)
    } catch (e: StandInBackend.ServerException) {
        DatabaseError(e.status, "Reading $path failed: ${e.message}")
    } catch (e: Exception) {
        DatabaseError(0, "Reading $path failed: $e")
    }

    /** One listener added with addValueEventListener, polling the server until stopped. */
    private inner class Watch(val listener: ValueEventListener) {

        val path: String = this@DatabaseReference.path

        /**
         * The application the watch was made in. A watch outlives its application only in tests
         * (each makes a new one), and there it stops instead of calling into a finished test.
         */
        private val application = StandInBackend.applicationContext()

        @Volatile
        private var active = true

        @Volatile
        private var future: ScheduledFuture<*>? = null

        /** The last value delivered, and whether a read failed; touched only by the polling thread. */
        private var last: JsonElement? = null
        private var failed = false

        fun start() {
            val base = StandInBackend.baseUrl()
            if (base == null) {
                deliver { listener.onDataChange(DataSnapshot(JsonNull.INSTANCE)) }
                return
            }
            future = StandInBackend.executor.scheduleWithFixedDelay(
                { poll(base) }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
            if (!active) {
                future?.cancel(false)
            }
        }

        fun stop() {
            active = false
            future?.cancel(false)
        }

        /** Takes this watch off the list and stops it. */
        private fun end() {
            synchronized(watches) { watches.remove(this) }
            stop()
        }

        private fun poll(base: String) {
            if (!active || failed) {
                return
            }
            when (val result = readOrError(base)) {
                is JsonElement -> if (result != last) {
                    last = result
                    deliver { listener.onDataChange(DataSnapshot(result)) }
                }
                is DatabaseError -> {
                    failed = true
                    future?.cancel(false)
                    deliver {
                        end()
                        listener.onCancelled(result)
                    }
                }
            }
        }

        /** Runs [block] on the main looper if the watch is still on by then. */
        private fun deliver(block: () -> Unit) {
            StandInBackend.mainHandler.post {
                if (active && StandInBackend.applicationContext() !== application) {
                    end()
                }
                if (active) {
                    block()
                }
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 500L

        /** Every running watch, whichever reference object it was added through. */
        val watches = mutableListOf<Watch>()
    }
}
