/*
 * Tests the lobby's announcement list and its detail popup against the server's data.
 * lobbyWithAnnouncementRead marks the first announcement as read, so no priority popup covers the
 * lobby. In that data, "Welcome" is read and "New mini games" is unread and dated 26 hours ago.
 * The tests check the unread marks, the dates, that opening an item marks it read on the server,
 * that a restore keeps the popup open, and that a failed load ends the spinner.
 */
package com.branenex.penaltystrike

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class AnnouncementTest : AppTest() {

    /** The server's list dates are UTC wall times without a zone; [hoursAgo] from now, as a day. */
    private fun serverDay(hoursAgo: Int): Set<String> {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // Two instants ten minutes apart can fall on different days, so either day is accepted.
        return setOf(format.format(now - hoursAgo * 3_600_000L), format.format(now - hoursAgo * 3_600_000L - 600_000L))
    }

    /**
     * Only rows the RecyclerView has laid out count. If the list is not on screen yet, view
     * throws, which is why the callers wrap this in runCatching.
     */
    private fun row(title: String): View? {
        val list = view<RecyclerView>(R.id.listAnnouncement)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title).text == title }
    }

    @Test
    fun theListShowsTheServersAnnouncementsAndOpeningOneShowsItAndMarksItRead() {
        lobbyWithAnnouncementRead("player1")
        view<View>(R.id.btnAnnouncement).performClick()

        // Polls until the list is shown and its rows are bound. Any exception counts as not ready
        // yet.
        assertTrue(idle { runCatching { row("Welcome") != null }.getOrDefault(false) })
        assertTrue(shown("Tournament is live"))
        assertTrue(shown("Two mini games are waiting for you"))
        val news = row("New mini games")!!
        // 26 hours before now, formatted in UTC, must match the date shown on the row.
        assertTrue(news.findViewById<TextView>(R.id.date).text.toString() in serverDay(26))
        assertTrue(news.findViewById<View>(R.id.notif).isShown)
        assertFalse(row("Welcome")!!.findViewById<View>(R.id.notif).isShown)

        news.findViewById<View>(R.id.lytListContainer).performClick()
        assertTrue(waitForText("Play Keepy Uppy and Target Shot for extra rewards."))
        assertEquals("New mini games", view<TextView>(R.id.title).text.toString())
        assertTrue(view<TextView>(R.id.date).text.toString() in serverDay(26))
        // Announcement 2 is "New mini games". The server has to record it as read, and its unread
        // mark must disappear from the row.
        assertTrue(idle { 2 in server.player("player1")!!.readAnnouncements })
        assertFalse(news.findViewById<View>(R.id.notif).isShown)
    }

    @Test
    fun theListAndTheAnnouncementShownWhenTheLobbyIsRestoredStillWork() {
        val lobby = lobbyWithAnnouncementRead("player1")
        view<View>(R.id.btnAnnouncement).performClick()
        assertTrue(idle { runCatching { row("New mini games") != null }.getOrDefault(false) })
        row("New mini games")!!.findViewById<View>(R.id.lytListContainer).performClick()
        assertTrue(waitForText("Play Keepy Uppy and Target Shot for extra rewards."))

        // The restore happens while the detail popup is open. The popup must come back with the
        // same text and date, and closing it must lead back to a working list.
        restore(lobby)
        assertTrue(waitForText("Play Keepy Uppy and Target Shot for extra rewards."))
        assertTrue(view<TextView>(R.id.date).text.toString() in serverDay(26))
        view<View>(R.id.btnClose).performClick()
        assertTrue(idle { runCatching { row("Welcome") != null }.getOrDefault(false) })
        assertFalse(shown("Play Keepy Uppy"))
        row("Welcome")!!.findViewById<View>(R.id.lytListContainer).performClick()
        assertTrue(waitForText("Welcome to the game!"))
    }

    @Test
    fun aListThatCannotBeLoadedEndsTheSpinnerAndSaysSo() {
        lobbyWithAnnouncementRead("player1")
        // The server stops before the list is requested, so the request fails.
        server.stop()
        view<View>(R.id.btnAnnouncement).performClick()
        assertTrue(waitForText(string(R.string.genericError)))
        // The spinner must be gone entirely, so looking it up fails.
        assertTrue(runCatching { view<View>(R.id.pbLoading) }.isFailure)
    }
}
