/*
 * Tests the promotion popup opened from player1's lobby: referral codes, coupons, the help page, a
 * restored lobby and a failing gateway. openPromotions opens the lobby with the announcement
 * already read, signed in or not, and taps the promotion button. submitCoupon opens the coupon
 * field, types a code and submits it. Results are checked against the popup texts and the coin,
 * ticket and referrer fields the server keeps for each player. Between submissions within one
 * test, the main clock is moved past the one-second double-tap guard.
 */
package com.branenex.penaltystrike

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration

class PromotionTest : AppTest() {

    private fun openPromotions(loggedIn: Boolean = true): ActivityController<LobbyActivity> {
        // loggedIn decides whether the lobby starts signed in, which the popup checks before
        // sending a referral or coupon.
        val lobby = lobbyWithAnnouncementRead("player1", loggedIn)
        view<View>(R.id.btnPromotion).performClick()
        idle(500) { false }
        return lobby
    }

    private fun submitCoupon(code: String) {
        view<View>(R.id.btnCoupon).performClick()
        view<EditText>(R.id.edtCoupon).setText(code)
        view<View>(R.id.btnSubmitCoupon).performClick()
    }

    /** Buttons ignore a second tap within a second of the clock the app reads. */
    private fun waitOutTheDoubleTapGuard() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    @Test
    fun signedInPlayerEntersAReferralCodeAndRedeemsACoupon() {
        openPromotions()
        view<EditText>(R.id.edtReferral).setText("champion")
        view<View>(R.id.btnSubmitReferral).performClick()
        assertTrue(waitForText(string(R.string.popUpReferralSuccess)))
        // The referral pays both players: player1 goes from 500 to 600 and champion ends at 950.
        // The submit button is gone once a referrer is set.
        assertEquals(600.0, server.player("player1")!!.classicCoin, 0.0)
        assertEquals(950.0, server.player("champion")!!.classicCoin, 0.0)
        assertEquals("champion", server.player("player1")!!.referredBy)
        assertTrue(runCatching { view<View>(R.id.btnSubmitReferral) }.isFailure)
        click(string(R.string.ok))

        submitCoupon("WELCOME100")
        assertTrue(waitForText(string(R.string.popUpCouponSuccess)))
        // WELCOME100 adds 100 coins (600 to 700) and brings tickets to 3. The lobby coin text
        // updates and the coupon field is cleared.
        assertEquals(700.0, server.player("player1")!!.classicCoin, 0.0)
        assertEquals(3.0, server.player("player1")!!.ticket, 0.0)
        assertEquals("700", view<TextView>(R.id.txtCoin).text.toString())
        assertEquals("", view<EditText>(R.id.edtCoupon).text.toString())
    }

    @Test
    fun thePromotionsAndTheirHelpShownWhenTheLobbyIsRestoredStillWork() {
        val lobby = openPromotions()
        waitOutTheDoubleTapGuard()
        view<View>(R.id.btnHelp).performClick()
        idle(300) { false }

        // Recreates the lobby with the help page open. The WebView must load the referral help URL
        // again, and after it closes the promotion popup must still redeem a coupon.
        restore(lobby)
        assertEquals(string(R.string.referralHelpURL), shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl)
        view<View>(R.id.btnClose).performClick()
        idle(300) { false }
        submitCoupon("WELCOME100")
        assertTrue(waitForText(string(R.string.popUpCouponSuccess)))
        // 600 here because this test made no referral: 500 plus WELCOME100's 100.
        assertEquals("600", view<TextView>(R.id.txtCoin).text.toString())
    }

    @Test
    fun signedOutPlayerIsAskedToSignInFirst() {
        openPromotions(loggedIn = false)
        view<EditText>(R.id.edtReferral).setText("champion")
        view<View>(R.id.btnSubmitReferral).performClick()
        assertTrue(waitForText(string(R.string.popUpEnterReferralShouldLogin)))
        click(string(R.string.ok))

        submitCoupon("WELCOME100")
        assertTrue(waitForText(string(R.string.popUpEnterCouponShouldLogin)))
        // Gives any request time to arrive, then confirms nothing changed on the server.
        idle(1000) { false }
        assertEquals(500.0, server.player("player1")!!.classicCoin, 0.0)
        assertEquals(null, server.player("player1")!!.referredBy)
    }

    @Test
    fun aCouponUsedTwiceIsRefusedAsRedeemedAndAnUnknownOneAsInvalid() {
        openPromotions()
        submitCoupon("TOURNEY50")
        assertTrue(waitForText(string(R.string.popUpCouponSuccess)))
        click(string(R.string.ok))

        waitOutTheDoubleTapGuard()
        view<EditText>(R.id.edtCoupon).setText("TOURNEY50")
        view<View>(R.id.btnSubmitCoupon).performClick()
        // The on-screen texts serve as the failure message, so a failed wait shows what was on
        // screen.
        assertTrue(texts().toString(), waitForText(string(R.string.popUpCouponFailRedeemed)))
        // Tournament coins stay at 250, so the second use of TOURNEY50 paid nothing.
        assertEquals(250.0, server.player("player1")!!.tournamentCoin, 0.0)
        click(string(R.string.ok))

        waitOutTheDoubleTapGuard()
        view<EditText>(R.id.edtCoupon).setText("NOSUCHCODE")
        view<View>(R.id.btnSubmitCoupon).performClick()
        assertTrue(waitForText(string(R.string.popUpCouponFail)))
    }

    @Test
    fun aSavedReferralCodeIsOfferedAndRefusedWhenUnknown() {
        // A referral code stored in preferences is filled into the field when the popup opens.
        prefs.edit().putString("referralCode", "nobody").commit()
        openPromotions()
        assertEquals("nobody", view<EditText>(R.id.edtReferral).text.toString())
        view<View>(R.id.btnSubmitReferral).performClick()
        assertTrue(waitForText(string(R.string.popUpReferralFail)))
        assertTrue(view<View>(R.id.btnSubmitReferral).isShown)
        assertEquals(500.0, server.player("player1")!!.classicCoin, 0.0)
    }

    @Test
    fun aGatewaysErrorPageInsteadOfTheServersAnswerShowsTheCouponFailure() {
        openPromotions()
        // Stops the server and takes over its port, so the app, still pointing there, gets an HTML
        // 502 page instead of JSON.
        val port = URI(server.baseUrl).port
        server.stop()
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        gateway.createContext("/") { ex ->
            val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
            ex.sendResponseHeaders(502, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        gateway.start()
        try {
            submitCoupon("WELCOME100")
            assertTrue(waitForText(string(R.string.popUpCouponFail)))
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            gateway.stop(0)
        }
    }
}
