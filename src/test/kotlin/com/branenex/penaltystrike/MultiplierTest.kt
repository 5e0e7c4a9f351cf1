/*
 * Tests the multiplier popup of a tournament game. openMultipliers registers player1 for
 * tournament 2 and launches GameActivity in MODE 2. It then signals the page load by hand, waits
 * out the tap guard and opens the popup, which starts at a total of 0 minutes. row taps a row's
 * plus or minus button, and useAndConfirm taps Use and answers the confirmation dialog. Each test
 * then checks the server's active multiplier type and owned counts, or the countdown sticky that
 * the game shows.
 */
package com.branenex.penaltystrike

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MultiplierTest : AppTest() {

    private val player get() = server.player("player1")!!

    /** player1 in a loaded tournament game, with the multiplier popup open. */
    private fun openMultipliers(): GameActivity {
        // Set on the server before loadPlayer, so the loaded state already has player1 in
        // tournament 2.
        player.registeredTournamentId = 2
        loadPlayer("player1")
        val game = launch(GameActivity::class.java, Intent(context, GameActivity::class.java).putExtra("MODE", 2)).get()
        val webView = game.findViewById<WebView>(R.id.lytWebView)
        assertTrue(idle { shadowOf(webView).lastLoadedUrl != null })
        // The page finish is signalled by calling the WebViewClient directly with the URL the game
        // loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // A second passes so the next click gets past the double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        view<View>(R.id.btnMultiplier).performClick()
        assertTrue(waitForText(string(R.string.totalDuration, 0)))
        return game
    }

    /** Clicks [button] on the popup's row [index] (0: 2x 30 min, 1: 2x 60 min) [times] times. */
    private fun row(index: Int, button: Int, times: Int = 1) = repeat(times) {
        // Rows are read as RecyclerView children by index, which matches adapter position only
        // while no row is scrolled off the top.
        view<RecyclerView>(R.id.listMultiplier).getChildAt(index).findViewById<View>(button).performClick()
        idle(200) { false }
    }

    private fun useAndConfirm(confirmation: Int, answer: Int) {
        view<View>(R.id.btnUse).performClick()
        assertTrue(waitForText(string(confirmation)))
        click(string(answer))
    }

    private fun countdownShown(): Boolean {
        // Builds the sticky text for X2 at 00:00 and splits it around the time. The regex then
        // accepts any time from 29:00 to 30:00 in its place, that is, a fresh 30-minute countdown.
        val (before, after) = string(R.string.stickyMultiplier, "X2", 0, 0).split("00:00")
        // Regex.escape quotes the fixed parts, so any special characters in the string resource
        // match literally.
        val pattern = Regex(Regex.escape(before) + "(29:[0-5]\\d|30:00)" + Regex.escape(after))
        return texts().any { it.matches(pattern) }
    }

    @Test
    fun aPickedMultiplierIsUsedAndCountsDownInTheGame() {
        openMultipliers()
        row(0, R.id.btnRight)
        // One plus tap on the 2x 30 min row makes a total of 30 minutes.
        assertTrue(shown(string(R.string.totalDuration, 30)))
        useAndConfirm(R.string.popUpUseMultiplierConfirmation, R.string.yes)

        // Using it takes one from the 30 min count (2 to 1) and leaves the 60 min count at 1.
        assertTrue(idle { player.activeMultiplierType == "MultiplierX2" })
        assertEquals(1, player.multipliers["MultiplierX2_30Min"])
        assertEquals(1, player.multipliers["MultiplierX2_60Min"])
        assertTrue(idle { countdownShown() })
    }

    @Test
    fun answeringNoUsesNothing() {
        openMultipliers()
        row(0, R.id.btnRight)
        useAndConfirm(R.string.popUpUseMultiplierConfirmation, R.string.no)

        idle(1000) { false }
        // Answering No leaves the type empty and the 30 min count at 2.
        assertEquals("", player.activeMultiplierType)
        assertEquals(2, player.multipliers["MultiplierX2_30Min"])
        assertFalse(countdownShown())
    }

    @Test
    fun theUseCountStaysWithinWhatIsOwnedAndNoneOwnedOffersTheShop() {
        // With none of the 60 min kind owned, tapping plus on row 1 offers the shop instead of
        // counting up.
        player.multipliers["MultiplierX2_60Min"] = 0
        val game = openMultipliers()
        // Three plus taps stop at the 2 owned, giving 60 minutes. Three minus taps stop at 0,
        // which disables Use.
        row(0, R.id.btnRight, 3)
        assertEquals("2", view<RecyclerView>(R.id.listMultiplier).getChildAt(0).findViewById<TextView>(R.id.txtUseAmount).text.toString())
        assertTrue(shown(string(R.string.totalDuration, 60)))
        row(0, R.id.btnLeft, 3)
        assertTrue(shown(string(R.string.totalDuration, 0)))
        assertFalse(view<View>(R.id.btnUse).isEnabled)

        row(1, R.id.btnRight)
        assertTrue(waitForText(string(R.string.popupNotEnoughMultiplier)))
        click(string(R.string.yes))
        assertEquals(ShopActivity::class.java.name, nextStarted(game)!!.component!!.className)
    }

    @Test
    fun anotherActiveKindIsReplacedAfterAsking() {
        // An X3 multiplier with ten minutes left is active, so using X2 asks the change
        // confirmation instead of the plain one.
        player.activeMultiplierType = "MultiplierX3"
        player.activeMultiplierEnd = System.currentTimeMillis() + 10 * 60_000
        openMultipliers()
        row(1, R.id.btnRight)
        useAndConfirm(R.string.popUpChangeMultiplierConfirmation, R.string.yes)

        assertTrue(idle { player.activeMultiplierType == "MultiplierX2" })
        assertEquals(0, player.multipliers["MultiplierX2_60Min"])
    }

    @Test
    fun aReopenedPopupStartsWithNothingPicked() {
        openMultipliers()
        row(0, R.id.btnRight)
        assertTrue(shown(string(R.string.totalDuration, 30)))
        // Closing and waiting a second clears the double-tap guard before the popup is reopened.
        view<View>(R.id.imgBtnClose).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

        view<View>(R.id.btnMultiplier).performClick()
        assertTrue(waitForText(string(R.string.totalDuration, 0)))
    }

    @Test
    fun twoDurationsOfOneMultiplierAreEachUsedAsPicked() {
        openMultipliers()
        row(0, R.id.btnRight)
        row(1, R.id.btnRight)
        assertTrue(shown(string(R.string.totalDuration, 90)))
        useAndConfirm(R.string.popUpUseMultiplierConfirmation, R.string.yes)

        assertTrue(idle { player.activeMultiplierType == "MultiplierX2" })
        assertEquals(1, player.multipliers["MultiplierX2_30Min"])
        assertEquals(0, player.multipliers["MultiplierX2_60Min"])
    }

    @Test
    fun aPickedMultiplierDimsTheOtherKindsOnEveryRowUntilItsCountIsBackToZero() {
        // Adds six kinds to the seed: five 2x durations, and one 3x 30 min kind at index 5. Each
        // gets its own rewardType, counting up from 20. With the two seeded 2x kinds that makes
        // eight rows, and the 3x row is position 7.
        reseed {
            val kinds = getAsJsonArray("multiplierKinds")
            for ((i, minutes) in listOf(10, 15, 20, 45, 90, 30).withIndex()) {
                val x = if (i == 5) 3 else 2
                kinds.add(JsonParser.parseString("{\"type\": \"MultiplierX${x}_${minutes}Min\", \"description\": \"${x}x;${minutes}Min\", \"minutes\": $minutes, \"rewardType\": ${20 + i}}"))
            }
        }
        // Owning one 3x 30 min lets the 3x row be picked once no 2x kind is picked.
        player.multipliers["MultiplierX3_30Min"] = 1
        openMultipliers()
        val list = view<RecyclerView>(R.id.listMultiplier)
        // Scrolls first, since a row off screen has no view holder; check fails the test if the
        // row is never bound.
        fun rowAt(position: Int): View {
            list.scrollToPosition(position)
            check(idle { list.findViewHolderForAdapterPosition(position) != null }) { "no row $position" }
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun tap(position: Int, button: Int) { rowAt(position).findViewById<View>(button).performClick(); idle(200) { false } }

        // a 2x pick dims the 3x row (the last, first shown after scrolling) and a tap there does nothing
        tap(0, R.id.btnRight)
        assertEquals(0.5f, rowAt(7).findViewById<View>(R.id.lytContainer).alpha)
        tap(7, R.id.btnRight)
        // Still 30: the tap on the dimmed 3x row added nothing.
        assertTrue(shown(string(R.string.totalDuration, 30)))
        // back to no pick: the 3x row can be picked
        tap(0, R.id.btnLeft)
        assertEquals(1f, rowAt(7).findViewById<View>(R.id.lytContainer).alpha)
        tap(7, R.id.btnRight)
        // The 30 minutes now come from the 3x row alone.
        assertTrue(shown(string(R.string.totalDuration, 30)))
    }
}
