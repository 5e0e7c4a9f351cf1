/*
 * Opens the locker from player1's lobby and checks its three cells. The first two are multiplier
 * cells showing factor, duration and owned count. The third is the ticket cell, which shows the
 * ticket count with its image and no multiplier box.
 */
package com.branenex.penaltystrike

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LockerTest : AppTest() {

    @Test
    fun theLockerShowsThePlayersMultipliersAndTickets() {
        // Set on the server before the lobby loads, so the ticket cell reflects it.
        server.player("player1")!!.ticket = 4.0
        lobbyWithAnnouncementRead("player1")
        view<View>(R.id.btnInventory).performClick()

        // runCatching keeps the wait going while the list is not yet inflated, because view throws
        // until the id is found.
        assertTrue(idle { runCatching { view<RecyclerView>(R.id.listLocker).childCount == 3 }.getOrDefault(false) })
        val cells = view<RecyclerView>(R.id.listLocker).let { list -> (0 until 3).map { list.getChildAt(it) } }
        fun text(cell: View, id: Int) = cell.findViewById<TextView>(id).text.toString()

        assertEquals(listOf("2x", "30Min", "x2"), listOf(text(cells[0], R.id.txtMultiply), text(cells[0], R.id.txtDuration), text(cells[0], R.id.txtAmount)))
        assertEquals(listOf("2x", "60Min", "x1"), listOf(text(cells[1], R.id.txtMultiply), text(cells[1], R.id.txtDuration), text(cells[1], R.id.txtAmount)))
        assertTrue(cells[0].findViewById<View>(R.id.multiplierContainer).isShown)
        assertTrue(cells[2].findViewById<View>(R.id.imageView).isShown)
        assertFalse(cells[2].findViewById<View>(R.id.multiplierContainer).isShown)
        // The server holds the ticket count as the Double 4.0, yet the cell shows x4.
        assertEquals("x4", text(cells[2], R.id.txtAmount))
    }
}
