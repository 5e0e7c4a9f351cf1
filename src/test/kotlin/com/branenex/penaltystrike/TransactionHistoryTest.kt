/*
 * Tests the transaction history that the lobby's settings open against the test server's player
 * data. openHistory taps settings, runs an optional hook, then taps the history button. rows reads
 * every row the adapter holds, not only the ones laid out. Each test first waits for the default
 * list to hold its four rows and only then switches lists or rebuilds the activity.
 */
package com.branenex.penaltystrike

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import standin.server.Transaction
import java.time.Instant

class TransactionHistoryTest : AppTest() {

    /**
     * beforeOpening runs after settings opens but before the history is asked for, so a test can
     * change the server between the two taps.
     */
    private fun openHistory(beforeOpening: () -> Unit = {}): ActivityController<LobbyActivity> {
        val lobby = lobbyWithAnnouncementRead("player1")
        view<View>(R.id.btnSettings).performClick()
        idle(500) { false }
        beforeOpening()
        view<View>(R.id.btnTransactionHistory).performClick()
        return lobby
    }

    /** Each row of the shown list as "date | description | amount" (the list shows only the first rows at once). */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.listTransaction)
        val adapter = list.adapter!!
        // Each position gets its own view holder bound through the adapter, so rows below the
        // visible area are read as well.
        return (0 until adapter.itemCount).map { position ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
            listOf(R.id.list_date, R.id.list_description, R.id.list_point)
                .joinToString(" | ") { row.findViewById<TextView>(it).text.toString().trim() }
        }
    }

    @Test
    fun kickOffAndTournamentListsShowTheServersTransactionsWithTheirDates() {
        val at = Instant.parse("2024-03-05T14:07:09Z").toEpochMilli()
        server.player("player1")!!.transactions += Transaction(at, -1, 1, 2)
        // This entry is one day (86,400,000 ms) older. The expected rows show the second argument
        // as the signed amount, -1 as "-1" and 50 as "+50", newest first.
        server.player("player1")!!.transactions += Transaction(at - 86_400_000L, 50, 101, 2)
        openHistory()

        // rows() throws while the list or its adapter is missing, so runCatching turns that into
        // false and the wait goes on.
        assertTrue(idle { runCatching { rows().size == 4 }.getOrDefault(false) })
        val classic = rows()
        assertTrue(classic[0], classic[0].endsWith("${string(R.string.returns)} X2 | +40"))
        assertTrue(classic[1], classic[1].endsWith("${string(R.string.stake)} | -20"))
        assertTrue(classic[2], classic[2].endsWith("${string(R.string.kickOffRewards)} | +250"))
        assertTrue(classic[3], classic[3].endsWith("${string(R.string.rewards)} | +100"))

        view<View>(R.id.btnTournament).performClick()
        // Waiting for a first row ending in -1 keeps the four classic rows still on screen from
        // passing for the tournament list.
        assertTrue(idle { runCatching { rows().size == 2 && rows()[0].endsWith("-1") }.getOrDefault(false) })
        assertEquals(
            listOf("05/03/2024 14:07 | ${string(R.string.stake)} | -1", "04/03/2024 14:07 | ${string(R.string.rewards)} | +50"),
            rows())
    }

    @Test
    fun aListWithoutTransactionsSaysSo() {
        openHistory()
        assertTrue(idle { runCatching { rows().size == 4 }.getOrDefault(false) })
        view<View>(R.id.btnTournament).performClick()
        assertTrue(idle { runCatching { view<View>(R.id.noData).isShown }.getOrDefault(false) })
        // The lookup itself fails, so the empty list is removed and not just covered by the
        // message.
        assertTrue(runCatching { view<View>(R.id.listTransaction) }.isFailure)
    }

    @Test
    fun theHistoryShownWhenTheLobbyIsRestoredLoadsAgain() {
        val lobby = openHistory()
        assertTrue(idle { runCatching { rows().size == 4 }.getOrDefault(false) })
        restore(lobby)
        assertTrue(idle { runCatching { rows().size == 4 }.getOrDefault(false) })
    }

    @Test
    fun aListThatCannotBeLoadedEndsTheSpinnerAndSaysSo() {
        // Stopping the server between the two taps makes the load fail.
        openHistory(beforeOpening = { server.stop() })
        assertTrue(waitForText(string(R.string.genericError)))
        assertTrue(runCatching { view<View>(R.id.pbLoading) }.isFailure)
    }
}
