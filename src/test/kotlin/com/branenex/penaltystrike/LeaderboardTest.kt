/*
 * Drives LeaderboardActivity against the seeded server data and checks what the ranking list and
 * its header show in each mode. open loads a player, then launches the activity on a tall screen.
 * rows waits until the list holds an exact number of children and returns them in on-screen order.
 * text and medal read a view only when it is visible, so a hidden field reads as an empty string
 * and a hidden medal as 0. Tests that change the data call reseed or set server.failing before
 * open, so the activity's first request already sees the change.
 */
package com.branenex.penaltystrike

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.google.gson.JsonParser
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LeaderboardTest : AppTest() {

    private lateinit var board: LeaderboardActivity

    /**
     * The player is loaded and the screen qualifier set before launch, so the activity starts with
     * that player's state and lays out every row as a child of the RecyclerView, which rows
     * counts.
     */
    private fun open(username: String) {
        loadPlayer(username)
        RuntimeEnvironment.setQualifiers("+h1200dp") // a screen tall enough for every row
        board = launch(LeaderboardActivity::class.java).get()
    }

    /**
     * Waits until the list is visible and has exactly count children, so a wrong count fails here
     * and a short list is never returned. Children are read by layout index, which is the rank
     * order on screen.
     */
    private fun rows(count: Int): List<View> {
        val list = board.findViewById<RecyclerView>(R.id.list_rank)
        assertTrue(idle { list.visibility == View.VISIBLE && list.childCount == count })
        return (0 until count).map { list.getChildAt(it) }
    }

    /**
     * Reads a TextView under root as a string, or an empty string when it is not visible, so a
     * hidden field and an empty one compare the same.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** The medal a row or the header shows, or 0 when it shows none. */
    private fun medal(root: View) = root.findViewById<ImageView>(R.id.imgMedal)
        .let { if (it.visibility == View.VISIBLE) shadowOf(it.drawable).createdFromResId else 0 }

    /**
     * Header fields are looked up in the whole window rather than in a row.
     */
    private val header get() = board.window.decorView

    @Test
    fun listsBothModesInRankOrderWithOwnRankAndMedals() {
        open("goalkeeper7")
        var list = rows(2) // a tournament is on: its list comes first
        assertEquals(listOf("champion", "goalkeeper7"), list.map { text(it, R.id.list_username) })
        assertEquals(listOf("1500", "800"), list.map { text(it, R.id.list_point) })
        assertEquals(listOf(R.drawable.rank_one, R.drawable.rank_two), list.map { medal(it) })
        // In tournament mode goalkeeper7 is second, 800 behind champion's 1500, so the header
        // shows 800 and the rank_two medal.
        assertEquals("800", text(header, R.id.txtCurrentWon))
        assertEquals(R.drawable.rank_two, medal(header))

        // Switching to classic reloads the list. The header coin text becomes 2500 only once the
        // new data has arrived, so it is waited for before the rows are counted.
        board.findViewById<View>(R.id.btnClassic).performClick()
        assertTrue(idle { text(header, R.id.txtCurrentWon) == "2500" })
        list = rows(3)
        assertEquals(listOf("goalkeeper7", "player1", "champion"), list.map { text(it, R.id.list_username) })
        assertEquals(listOf(R.drawable.rank_one, R.drawable.rank_two, R.drawable.rank_three), list.map { medal(it) })
        assertEquals(R.drawable.rank_one, medal(header))
        // When the header shows a medal, the numeric rank text is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, board.findViewById<View>(R.id.txtCurrentRank).visibility)
    }

    @Test
    fun belowTheMedalsTheRankIsANumberAndUnrankedADash() {
        // Adds a fourth player, rookie, with 100 classic coins and tournamentRegistered true but
        // no tournament coin field, before the player is loaded.
        reseed {
            getAsJsonArray("players").add(JsonParser.parseString(
                "{\"username\":\"rookie\",\"classicTotalCoinWon\":100,\"tournamentRegistered\":true}"))
        }
        open("rookie")
        rows(2)
        // rookie is not among the two tournament rows, so both the rank and coin texts show the
        // noRank string and no medal is shown.
        assertEquals(string(R.string.noRank), text(header, R.id.txtCurrentRank))
        assertEquals(string(R.string.noRank), text(header, R.id.txtCurrentWon))
        assertEquals(0, medal(header))

        board.findViewById<View>(R.id.btnClassic).performClick()
        rows(4)
        // In classic mode rookie's 100 coins rank fourth of four. Past the three medals, the rank
        // shows as a number and the medal is hidden.
        assertTrue(idle { text(header, R.id.txtCurrentRank) == "4" })
        assertEquals("100", text(header, R.id.txtCurrentWon))
        assertEquals(0, medal(header))
    }

    @Test
    fun withoutATournamentOnlyTheKickOffListShows() {
        // Without a tournament object in the seed, only the classic list and title appear, and
        // both mode buttons are GONE.
        reseed { remove("tournament") }
        open("player1")
        assertEquals(listOf("goalkeeper7", "player1", "champion"), rows(3).map { text(it, R.id.list_username) })
        assertEquals(string(R.string.leaderboardClassicTitle), text(header, R.id.txtLeaderboardTitle))
        assertEquals(View.GONE, board.findViewById<View>(R.id.btnTournament).visibility)
        assertEquals(View.GONE, board.findViewById<View>(R.id.btnClassic).visibility)
    }

    @Test
    fun aFailedRankingRequestStopsTheSpinnerAndSaysSo() {
        // The ranking endpoint answers 500, and the activity must hide its progress bar and toast
        // the genericError string.
        server.failing["User/GetRankingListByMode"] = 500
        open("player1")
        assertTrue(idle { ShadowToast.getTextOfLatestToast() == string(R.string.genericError) })
        assertEquals(View.GONE, board.findViewById<View>(R.id.pbLoading).visibility)
    }
}
