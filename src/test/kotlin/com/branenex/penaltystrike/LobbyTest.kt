/*
 * Checks what LobbyActivity shows and the user-info parsing behind it. For each test the default
 * time zone is moved to Asia/Jakarta and put back afterwards. lobbyOf sets up a returning player,
 * loads its state, launches the lobby with window focus and lets it settle. The tests then read
 * texts, visibilities and the announcement button's drawable. Expected tournament times are
 * derived from the server's private startTime field, so they follow the seeded offsets. Two tests
 * go further: one answers the app from a separate local HTTP server, and one restores the activity
 * with a popup open.
 */
package com.branenex.penaltystrike

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.Helpers.State
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LobbyTest : AppTest() {

    /**
     * One hour in milliseconds, used for the tournament offsets.
     */
    private val hour = 3_600_000L
    /**
     * Captured when the test instance is built, before useJakartaTime runs, so restoreZone puts
     * back the zone the JVM started with.
     */
    private val defaultZone: TimeZone = TimeZone.getDefault()

    /** A zone away from the server's UTC, so a date read without its zone shows wrong. */
    @Before
    fun useJakartaTime() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    private fun lobbyOf(username: String, tutorialSeen: Boolean = true): Activity {
        returningPlayer(username, tutorialSeen = tutorialSeen)
        loadState(username)
        val controller = launch(LobbyActivity::class.java)
        controller.windowFocusChanged(true) // the device gives the shown window focus
        // The condition never holds, so this only lets the lobby's start-up requests and popups
        // run until the 500 ms limit.
        idle(500) { false }
        return controller.get()
    }

    /** The tournament's start and end as the server seeds them (data.json: -24 h and +72 h). */
    private fun tournamentStartEnd(): Pair<Long, Long> {
        // Reads the server's private startTime by reflection. The seeded start and end lie 24
        // hours before and 72 hours after it. For a startTime of T, that gives T − 86,400,000 ms
        // and T + 259,200,000 ms.
        val start = StandInServer::class.java.getDeclaredField("startTime").apply { isAccessible = true }.getLong(server)
        return start - 24 * hour to start + 72 * hour
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun badgeRes() = shadowOf(view<ImageButton>(R.id.btnAnnouncement).drawable).createdFromResId

    @Test
    fun registeredPlayerSeesTournamentDatesRankCoinsWinningsAndUnreadBadge() {
        lobbyOf("goalkeeper7")
        val (start, end) = tournamentStartEnd()
        // These formatters use the JVM default zone, now Asia/Jakarta, so they match only if the
        // lobby converted the server's UTC times the same way.
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val time = SimpleDateFormat("(HH:mm)", Locale.US)
        assertEquals(date.format(start), text(R.id.txtStartDate))
        assertEquals(time.format(start), text(R.id.txtStartTime))
        assertEquals(date.format(end), text(R.id.txtEndDate))
        assertEquals(time.format(end), text(R.id.txtEndTime))
        // champion (1500) is ahead of goalkeeper7 (800) in the running tournament
        assertEquals(string(R.string.ranking, 2), text(R.id.txtCurrentRank))
        assertEquals("800", text(R.id.txtCoinTournament))

        assertTrue(shown(string(R.string.classicWinningTitle)))
        assertEquals("x50", text(R.id.lblPoint))
        assertEquals(R.drawable.button_announcement_notif, badgeRes())
    }

    @Test
    fun unregisteredPlayerWithAllReadSeesNoRankNoWinningsAndPlainBadge() {
        // Marks announcements 1, 2 and 3 as read on the server before loading, so the lobby gets
        // no unread announcement and shows the plain badge.
        server.player("player1")!!.readAnnouncements.addAll(listOf(1, 2, 3))
        val lobby = lobbyOf("player1")
        assertEquals(View.VISIBLE, view<View>(R.id.lytTournament).visibility)
        // player1 is not registered, so the tournament panel shows without a rank or tournament
        // coins.
        assertEquals(View.GONE, lobby.findViewById<View>(R.id.txtCurrentRank).visibility)
        assertEquals(View.GONE, lobby.findViewById<View>(R.id.txtCoinTournament).visibility)
        assertFalse(shown(string(R.string.classicWinningTitle)))
        assertEquals(R.drawable.button_announcement, badgeRes())
    }

    @Test
    fun tournamentWinnerSeesStickyAndPopup() {
        lobbyOf("champion")
        assertTrue(waitForText(string(R.string.tournamentWinningMessage)))
        assertTrue(shown(string(R.string.stickyTournamentWinner)))
    }

    @Test
    fun winnerWhoFilledTheFormSeesOnlyTheSticky() {
        // A stored false under tournament-1 makes the lobby skip the winner popup and show only
        // the sticky.
        prefs.edit().putBoolean("tournament-1", false).commit()
        lobbyOf("champion")
        assertTrue(waitForText(string(R.string.stickyTournamentWinner)))
        assertFalse(shown(string(R.string.tournamentWinningMessage)))
    }

    @Test
    fun firstRunTutorialIsTappedThroughThenThePriorityAnnouncementShows() {
        val lobby = lobbyOf("player1", tutorialSeen = false)
        assertTrue(shown(string(R.string.firstTimeCoinTitle)))
        var taps = 0
        // Taps through the spotlight overlay until it is gone, at most 30 taps so a tutorial that
        // never ends cannot loop forever. The priority announcement must not appear while the
        // tutorial is still up.
        while (spotlight(lobby) != null && taps < 30) {
            assertFalse(shown("Tournament is live"))
            spotlight(lobby)!!.performClick()
            idle(100) { false }
            taps++
        }
        // More than one tap shows the tutorial has several steps. Finishing it stores both
        // first-run flags as false.
        assertTrue(taps > 1)
        assertFalse(prefs.getBoolean("firstTime", true))
        assertFalse(prefs.getBoolean("firstTimeLobbyTournament", true))
        assertTrue(waitForText("Tournament is live"))
    }

    @Test
    fun userInfoDatesParseWithTheirZone() {
        loadPlayer("player1")
        val (start, end) = tournamentStartEnd()
        // Compared in whole seconds, so only sub-second differences are ignored. Dates read
        // without their zone would be off by the seven hours between UTC and Jakarta.
        assertEquals(start / 1000, State.tournamentModel.dateStart.time / 1000)
        assertEquals(end / 1000, State.tournamentModel.dateEnd.time / 1000)
        assertTrue(State.isTournamentOngoing)
    }

    @Test
    fun userInfoWithAMissingKeyNeverCallsSuccess() {
        // A local HTTP server on a free port answers every path with user info that lacks fields
        // the parser reads. The apiUrl system property points the app's Api at it.
        val http = com.sun.net.httpserver.HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val answer = """{"token":"t","email":"a@b.c","isEligibleForReferral":true,"referralUrl":"u","hasUnreadAnnouncement":true}"""
        http.createContext("/") { ex ->
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        try {
            System.setProperty("penaltystrike.apiUrl", "http://127.0.0.1:${http.address.port}/api")
            var succeeded = false
            // The JSONException surfaces while the looper runs, and the success callback is never
            // reached. Even so, State.hasUnreadAnnouncement is already true from the same answer.
            State(Api(context)).getData("player1", { succeeded = true })
            assertThrows(JSONException::class.java) { idle(5000) { false } }
            assertFalse(succeeded)
            assertTrue(State.hasUnreadAnnouncement)
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            http.stop(0)
        }
    }

    /**
     * Finds the tutorial overlay by class simple name among the decor view's direct children, and
     * returns null once it has been removed.
     */
    private fun spotlight(activity: Activity): View? {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it.javaClass.simpleName == "SpotlightView" }
    }

    @Test
    fun theWinnersPopupShownWhenTheLobbyIsRestoredStillOpensTheForm() {
        // Launched without lobbyOf's settle step, so the popup is waited for directly and the
        // activity is then restored with it on screen.
        returningPlayer("champion")
        loadState("champion")
        val message = string(R.string.tournamentWinningMessage)
        val controller = launch(LobbyActivity::class.java)
        assertTrue(waitForText(message))

        val lobby = restore(controller).get()
        // The restored popup, and the one the restored lobby shows over it after asking the server again
        assertTrue(idle { texts().count { it.contains(message) } == 2 })
        // Each pass clears the stored flag and taps Fill Form. It then checks that the flag is
        // stored as false and that FormActivity was started. Two passes cover both popups.
        repeat(2) {
            prefs.edit().remove("tournament-1").commit()
            view<View>(R.id.btnFillForm).performClick()
            idle(300) { false }
            assertFalse(prefs.getBoolean("tournament-1", true))
            assertEquals(FormActivity::class.java.name, nextStarted(lobby)!!.component!!.className)
        }
        assertFalse(shown(message))
    }
}
