/*
 * Checks that the schedule, referral help and rules buttons open a web view popup on the expected
 * page, and that taps on one button count only a second apart. later moves Robolectric's main
 * looper clock. tap waits a second first, so the hold left by an earlier tap never swallows it.
 * popupPage reads the shadow's last loaded URL and then closes the popup.
 */
package com.branenex.penaltystrike

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.branenex.penaltystrike.Fragments.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class WebPagesTest : AppTest() {

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun tap(id: Int) {
        later(1000)
        view<View>(id).performClick()
        idle(500) { false }
    }

    /** The page the web view popup on top was asked to load; then the popup is closed. */
    private fun popupPage(): String {
        val url = shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl
        view<View>(R.id.btnClose).performClick()
        idle(300) { false }
        return url
    }

    private fun lobby(): LobbyActivity {
        loadPlayer("player1")
        return launch(LobbyActivity::class.java).get()
    }

    @Test
    fun scheduleHelpAndRulesOpenInTheWebViewPopup() {
        lobby()
        tap(R.id.btnTournamentSchedule)
        assertEquals(string(R.string.scheduleURL), popupPage())

        view<View>(R.id.btnPromotion).performClick()
        idle(300) { false }
        tap(R.id.btnHelp)
        assertEquals(string(R.string.referralHelpURL), popupPage())

        val game = launch(GameActivity::class.java, Intent(context, GameActivity::class.java).putExtra("MODE", 1)).get()
        val webView = game.findViewById<WebView>(R.id.lytWebView)
        assertTrue(idle { shadowOf(webView).lastLoadedUrl != null })
        // The shadow web view loads nothing, so the page-finished callback is fired by hand with
        // the URL it was given before the rules button is tapped.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        tap(R.id.btnRules)
        assertEquals("file:///android_asset/rules/index.html", popupPage())
    }

    @Test
    fun aSecondTapWithinASecondIsIgnored() {
        val lobby = lobby()
        // Each accepted tap adds one WebViewFragment, so counting them counts the taps that went
        // through.
        fun popups() = lobby.supportFragmentManager.fragments.count { it is WebViewFragment }
        val button = lobby.findViewById<View>(R.id.btnTournamentSchedule)
        later(1000)
        button.performClick()
        later(999) // the clock moves only as told between the taps
        assertEquals(1, popups())
        button.performClick()
        later(1)
        assertEquals(1, popups())
        // The second tap came 999 ms after the first and was ignored; this one comes 1000 ms after
        // it and opens a second popup.
        button.performClick()
        later(1)
        assertEquals(2, popups())
    }
}
