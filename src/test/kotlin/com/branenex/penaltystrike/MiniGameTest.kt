/*
 * Tests the mini game flow: from the lobby, through MiniGameListActivity, to MiniGameActivity and
 * its WebView page. openGame taps a list row and launches the intent that tap started. play taps
 * Play and returns the WebView. fromPage calls the activity through the JavaScript interface named
 * Android, on a separate thread as a page would, and then lets the main looper run. After each
 * claim the test reads player1's chances, high score, coins and multipliers on the server to check
 * what the app sent.
 */
package com.branenex.penaltystrike

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MiniGameTest : AppTest() {

    /**
     * Read anew on each access, so assertions see the server's current state.
     */
    private val player get() = server.player("player1")!!
    /**
     * The reward JSON for the game at row 1. The page must receive it unchanged through initData.
     */
    private val targetShotRewards = "[{\"type\":2,\"amount\":5},{\"type\":5,\"amount\":1}]"

    /** Clicks past the 1000 ms double-tap guard. */
    private fun tap(view: View) {
        // Advances the main looper clock by a second first, so the click is not dropped as a
        // repeat of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        view.performClick()
        idle(500) { false }
    }

    /** Taps the list's row [position] and opens the mini game it starts. */
    private fun openGame(list: MiniGameListActivity, position: Int): ActivityController<MiniGameActivity> {
        val recycler = list.findViewById<RecyclerView>(R.id.recycleView)
        // check throws with the message if the row is never bound.
        check(idle { recycler.findViewHolderForAdapterPosition(position) != null }) { "no row $position" }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.lytContainer).performClick()
        return launch(MiniGameActivity::class.java, nextStarted(list)!!)
    }

    private fun play(game: MiniGameActivity): WebView {
        tap(game.findViewById(R.id.imgPlay))
        return game.findViewById(R.id.webView)
    }

    /** The page calls the interface the app gave it, from the page's own thread. */
    private fun fromPage(webView: WebView, call: (MiniGameActivity) -> Unit) {
        val page = shadowOf(webView).getJavascriptInterface("Android") as MiniGameActivity
        // join makes the call finish before the looper runs, so anything it posted to the main
        // thread is there for idle to process.
        Thread { call(page) }.apply { start(); join() }
        idle(1000) { false }
    }

    @Test
    fun lobbyOpensTheMiniGameListWithChancesAndPlayingShowsTheGamePage() {
        loadPlayer("player1")
        val lobby = launch(LobbyActivity::class.java).get()
        tap(lobby.findViewById(R.id.imgMiniGame))
        val listIntent = nextStarted(lobby)!!
        assertEquals(MiniGameListActivity::class.java.name, listIntent.component!!.className)
        val list = launch(MiniGameListActivity::class.java, listIntent).get()
        // Each row shows remaining and total chances, for example 3 of 3 for one game and 1 of 5
        // for another.
        assertTrue(waitForText(string(R.string.chances, 3, 3)))
        assertTrue(shown(string(R.string.chances, 1, 5)))

        val game = openGame(list, 1).get()
        assertEquals("18", game.findViewById<TextView>(R.id.txtHighScore).text)
        val webView = play(game)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, game.findViewById<View>(R.id.lytLobby).visibility)
        // Row 1 opens game id 2, and the page URL carries the username as a query parameter.
        assertEquals("${server.baseUrl}/pages/minigame/2?user=player1", shadowOf(webView).lastLoadedUrl)

        // When the page calls gameInit, the app answers by evaluating initData with the reward
        // JSON in single quotes.
        fromPage(webView) { it.gameInit() }
        assertEquals("initData('$targetShotRewards');", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun claimByScoreShowsTheRewardsAndUsesAChanceUntilNoneIsLeft() {
        loadPlayer("player1")
        val listController = launch(MiniGameListActivity::class.java)
        val game = openGame(listController.get(), 1).get()
        val webView = play(game)
        // A score of 25 earns this reward list. Afterwards the server shows the one remaining
        // chance used, 25 as the high score, classic coins at 505 and MultiplierX2_30Min at 3.
        fromPage(webView) { it.claimReward(25, targetShotRewards) }

        assertTrue(waitForText(string(R.string.miniGameRewardTitle)))
        val rewards = view<LinearLayout>(R.id.lytRewardList)
        assertEquals(listOf("x5", "x1"), (0 until rewards.childCount).map { rewards.getChildAt(it).findViewById<TextView>(R.id.txtReward).text.toString() })
        assertEquals(0, player.miniGames[2]!!.remainingChance)
        assertEquals(25, player.miniGames[2]!!.highScore)
        assertEquals(505.0, player.classicCoin, 0.0)
        assertEquals(3, player.multipliers["MultiplierX2_30Min"])
        assertEquals("25", game.findViewById<TextView>(R.id.txtHighScore).text)

        tap(view(R.id.btnOk))
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.lytLobby).visibility)
        tap(game.findViewById(R.id.imgPlay))
        // With no chance left, Play only toasts noChanceLeft and the page stays hidden.
        assertEquals(string(R.string.noChanceLeft), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, webView.visibility)
        game.onBackPressed() // no game started, so back leaves
        assertTrue(game.isFinishing)

        // Pausing and resuming the list makes it show the new count, 0 of 5.
        listController.pause().resume()
        assertTrue(waitForText(string(R.string.chances, 0, 5)))
    }

    @Test
    fun theRewardsShownWhenTheGameIsRestoredStillShowAndClose() {
        loadPlayer("player1")
        val game = openGame(launch(MiniGameListActivity::class.java).get(), 1)
        fromPage(play(game.get())) { it.claimReward(25, targetShotRewards) }
        assertTrue(waitForText(string(R.string.miniGameRewardTitle)))

        // Recreates the game activity with the reward popup open. The restored popup must list the
        // same rewards and close on OK.
        restore(game)
        val rewards = view<LinearLayout>(R.id.lytRewardList)
        assertEquals(listOf("x5", "x1"), (0 until rewards.childCount).map { rewards.getChildAt(it).findViewById<TextView>(R.id.txtReward).text.toString() })
        tap(view(R.id.btnOk))
        assertFalse(shown(string(R.string.miniGameRewardTitle)))
    }

    @Test
    fun claimTheScoreDoesNotEarnIsRefusedAndALostGameShowsNoReward() {
        loadPlayer("player1")
        val game = openGame(launch(MiniGameListActivity::class.java).get(), 0).get()
        val webView = play(game)
        // The server refuses a score of 5 for this claim. The app shows a toast and returns to the
        // game lobby, and neither a chance nor coins are used.
        fromPage(webView) { it.claimReward(5, "[{\"type\":2,\"amount\":10}]") }
        assertTrue(idle { ShadowToast.getTextOfLatestToast() == string(R.string.genericError) })
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.lytLobby).visibility)
        assertEquals(3, player.miniGames[1]!!.remainingChance)
        assertEquals(500.0, player.classicCoin, 0.0)

        play(game)
        // A score of 3 with a zero amount is a lost round. The fail popup shows, and a chance is
        // still used: 3 goes to 2, since the refused claim used none.
        fromPage(webView) { it.claimReward(3, "[{\"type\":2,\"amount\":0}]") }
        assertTrue(waitForText(string(R.string.miniGameRewardFail)))
        assertEquals(2, player.miniGames[1]!!.remainingChance)

        tap(view(R.id.btnOk))
        play(game)
        fromPage(webView) { it.claimReward(4, "[]") } // a round that earns no reward at all
        // A round with no rewards still uses a chance (2 to 1) and records 4 as the high score.
        assertTrue(idle { player.miniGames[1]!!.remainingChance == 1 })
        assertEquals(4, player.miniGames[1]!!.highScore)
        // Waits until an OK button exists, since view throws while no popup is shown.
        assertTrue(idle { runCatching { view<View>(R.id.btnOk) }.isSuccess })
        tap(view(R.id.btnOk))
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.lytLobby).visibility)
    }
}
