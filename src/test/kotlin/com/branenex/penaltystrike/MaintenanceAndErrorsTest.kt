/*
 * Covers how the app reacts to maintenance and to error codes. Maintenance is switched on through
 * the server's firebasePut, message first and then the flag. Once the message shows, OK must end
 * the process with status −1, which the test catches as ExitTrapped. Error paths run either
 * through ErrorHelper.handleError directly or through MainActivity start-up. Restarts show up as
 * alarms on AlarmManager; takeRestart cancels each one as it takes it, so a later call sees only
 * new alarms.
 */
package com.branenex.penaltystrike

import android.app.AlarmManager
import android.widget.TextView
import com.branenex.penaltystrike.Helpers.ErrorHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

class MaintenanceAndErrorsTest : AppTest() {

    private fun switchMaintenanceOn() {
        server.firebasePut("maintenanceMessage", """{"dateStart":"1 May 10:00","dateEnd":"1 May 12:00"}""")
        server.firebasePut("maintenance", "true")
    }

    private fun assertMaintenanceShownAndOkExits() {
        assertTrue(waitForText(string(R.string.scheduleMaintenanceError, "1 May 10:00", "1 May 12:00")))
        // OK ends the app; the exit is caught as ExitTrapped and must carry status −1.
        val exit = assertThrows(ExitTrapped::class.java) { click(string(R.string.ok)) }
        assertEquals(-1, exit.status)
    }

    private val alarms get() = context.getSystemService(AlarmManager::class.java)

    /** Takes the restart ErrorHelper asked for (an alarm that opens MainActivity); false if none. */
    private fun takeRestart(): Boolean {
        // Takes the next scheduled alarm and cancels it so it is not seen again. It then checks
        // that the alarm's PendingIntent opens MainActivity.
        val alarm = shadowOf(alarms).nextScheduledAlarm ?: return false
        alarms.cancel(alarm.operation)
        return shadowOf(alarm.operation).savedIntent.component?.className == MainActivity::class.java.name
    }

    private fun lobby(): LobbyActivity {
        loadPlayer("player1")
        return launch(LobbyActivity::class.java).get()
    }

    @Test
    fun maintenanceAtStartShowsTheMessageAndOkEndsTheApp() {
        returningPlayer("player1")
        switchMaintenanceOn()
        launch(MainActivity::class.java)
        assertMaintenanceShownAndOkExits()
    }

    @Test
    fun maintenanceSwitchedOnInTheLobbyShowsTheMessageAndOkEndsTheApp() {
        lobby()
        // Nothing is shown before the switch, so the message that follows must come from the open
        // lobby reacting to the change.
        assertFalse(shown(string(R.string.scheduleMaintenanceError, "1 May 10:00", "1 May 12:00")))
        switchMaintenanceOn()
        assertMaintenanceShownAndOkExits()
    }

    @Test
    fun unknownPlayersFileIsWipedAndTheAppRestarts() {
        // The server does not know this player, so start-up must delete the user file and schedule
        // a restart, exiting in the process.
        returningPlayer("nobody")
        assertThrows(ExitTrapped::class.java) {
            launch(MainActivity::class.java)
            idle { false }
        }
        assertFalse(userDataFile.exists())
        assertTrue(takeRestart())
    }

    @Test
    fun failingTokenShowsTheErrorDialogWithItsCode() {
        returningPlayer("player1")
        // Opens and closes a socket to get a port with nothing listening, so every API call fails
        // to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("penaltystrike.apiUrl", "http://127.0.0.1:$closedPort/api")
        val before = System.currentTimeMillis() / 1000
        launch(MainActivity::class.java)
        // The error code starts with player1-1- and ends with epoch seconds, which must fall
        // between the test's start and now.
        assertTrue(idle(20000) { texts().any { it.startsWith(string(R.string.errorCode, "player1-1-")) } })
        val seconds = view<TextView>(R.id.txtErrorCode).text.toString().substringAfterLast("-").toLong()
        assertTrue(seconds in before..System.currentTimeMillis() / 1000)
    }

    @Test
    fun errorCodes400And401WipeTheUserFileAndRestart() {
        // Both codes run in one test, so each pass recreates the user file and takes its own
        // restart. The final check shows no extra restart was queued.
        for (code in listOf(400, 401)) {
            returningPlayer("player1")
            assertThrows(ExitTrapped::class.java) { ErrorHelper().handleError(context, code) }
            assertFalse(userDataFile.exists())
            assertTrue(takeRestart())
        }
        assertFalse(takeRestart())
    }

    @Test
    fun errorCode500ShowsTheRetryDialog() {
        // Code 500 is handled with an activity so the dialog can be shown, whereas 400 and 401 are
        // passed the application context.
        ErrorHelper().handleError(lobby(), 500)
        idle(500) { false }
        assertTrue(shown(string(R.string.errorCode, "player1-500-")))
        assertTrue(shown(string(R.string.retry)))
        assertTrue(userDataFile.exists())
    }

    @Test
    fun otherErrorCodesDoNothing() {
        // Code 404 wipes nothing, shows no error dialog and schedules no restart.
        ErrorHelper().handleError(lobby(), 404)
        idle(500) { false }
        assertTrue(userDataFile.exists())
        assertFalse(shown(string(R.string.errorCode, "")))
        assertFalse(takeRestart())
    }
}
