/*
 * Tests GameActivity's web page. The test reads the URL the page was loaded with, replays the
 * page's events through the shadow WebViewClient, and answers the balance polls by calling the
 * last JavaScript callback. openGame waits until a URL is loaded, and each pageBalance call moves
 * the clock forward one second so that the next poll is due. The tests cover kick-off from the
 * lobby, pages that send no balance or an unusable one, the server's error page, and a game
 * address that cannot be fetched.
 */
package com.branenex.penaltystrike

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class GameTest : AppTest() {

    /** Waits past the lobby's 1000 ms click guard, then clicks the view as a player would. */
    private fun tap(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        view<View>(id).performClick()
        idle(500) { false }
    }

    /** Launches the game, waits for the server's page URL and hands it back with the web view. */
    private fun openGame(intent: Intent): Pair<GameActivity, WebView> {
        val game = launch(GameActivity::class.java, intent).get()
        val webView = game.findViewById<WebView>(R.id.lytWebView)
        // The URL comes from the server, so loading starts only after that request answers.
        assertTrue(idle { shadowOf(webView).lastLoadedUrl != null })
        return game to webView
    }

    /** Plays one poll of the page's coin balance: the page answers [value]. */
    private fun pageBalance(webView: WebView, value: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The value is the JSON text that evaluateJavascript hands back, so a string arrives
        // quoted ("\"75\"") and a missing value arrives as null.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        idle(200) { false }
    }

    @Test
    fun kickOffOpensTheServersGamePageAndShowsItsBalance() {
        loadPlayer("player1")
        val lobby = launch(LobbyActivity::class.java).get()
        tap(R.id.btnPlay2) // a tournament is on, so the second button plays kick-off

        val intent = nextStarted(lobby)!!
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        val (_, webView) = openGame(intent)
        val url = shadowOf(webView).lastLoadedUrl
        // The page URL carries the mode (1 for kick-off) and the username. Starting the game also
        // raises the server's play count for player1, to 2.
        assertEquals("${server.baseUrl}/pages/game?mode=1&user=player1", url)
        assertEquals(2, server.player("player1")!!.gamesPlayed)

        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        pageBalance(webView, "\"1,234.50\"")
        // "1,234.50" shows as 1235: the grouping comma is ignored and the fraction is rounded.
        assertEquals("1235", view<TextView>(R.id.txtCoin).text.toString())
    }

    @Test
    fun aPageWithoutABalanceCountsAsZero() {
        loadPlayer("player1")
        val (_, webView) = openGame(Intent(context, GameActivity::class.java).putExtra("MODE", 1))
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // Before any poll, the top bar shows the balance loaded with the player, 500.
        assertEquals("500", view<TextView>(R.id.txtCoin).text.toString())

        pageBalance(webView, "null")
        assertEquals("0", view<TextView>(R.id.txtCoin).text.toString())
        pageBalance(webView, "\"75\"")
        // "75" is shown first; then "NaN" turns the balance back to 0 instead of keeping 75.
        pageBalance(webView, "\"NaN\"")
        assertEquals("0", view<TextView>(R.id.txtCoin).text.toString())
    }

    @Test
    fun theServersErrorPageEndsTheGame() {
        loadPlayer("player1") // holds no place in the tournament
        val (game, webView) = openGame(Intent(context, GameActivity::class.java).putExtra("MODE", 2))
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url.contains("/pages/error"))

        // The game ends as soon as the error page starts loading, and a toast reports the generic
        // error.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        assertTrue(game.isFinishing)
        assertEquals(string(R.string.genericError), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGamePageAddressThatCannotBeFetchedShowsTheErrorDialog() {
        loadPlayer("player1")
        server.stop()
        launch(GameActivity::class.java, Intent(context, GameActivity::class.java).putExtra("MODE", 1))
        // When the request for the address fails, the error dialog shows code 0, since the failure
        // carries no status, and it offers a retry.
        assertTrue(waitForText(string(R.string.errorCode, "player1-0-")))
        assertTrue(shown(string(R.string.retry)))
    }
}
