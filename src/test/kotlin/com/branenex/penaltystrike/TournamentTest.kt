/*
 * Tests joining and playing the tournament from the lobby. It covers the ticket spent on joining,
 * the game page and its multiplier sticky, and refusals when there is no tournament, when it has
 * not started, or when it is outside its sessions. It also covers the sign-in detour, the
 * missing-ticket popups and the announcement language. Tournament timing is rewritten in the seed
 * through tournamentHours before the lobby opens. Activities the lobby starts are caught as
 * intents and launched by hand, and every tap first waits out the double-tap guard.
 */
package com.branenex.penaltystrike

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.google.gson.JsonParser
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class TournamentTest : AppTest() {

    private fun tap(id: Int) {
        // One second of main-looper time before each tap clears the guard. The 500 afterwards lets
        // the tap's work run, since the condition never holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        view<View>(id).performClick()
        idle(500) { false }
    }

    private fun tournamentHours(start: Int, vararg times: Pair<Int, Int>) = reseed {
        getAsJsonObject("tournament").apply {
            addProperty("startHours", start)
            // Each pair becomes a two-number JSON array. For example, tournamentHours(2, 2 to 20)
            // writes startHours 2 and times [[2,20]].
            add("times", JsonParser.parseString(times.joinToString(",", "[", "]") { "[${it.first},${it.second}]" }))
        }
    }

    private fun lobby(username: String, loggedIn: Boolean = true): LobbyActivity {
        loadPlayer(username, loggedIn)
        return launch(LobbyActivity::class.java).windowFocusChanged(true).get()
    }

    private fun nextStartedWithin(activity: LobbyActivity): Intent? {
        var intent: Intent? = null
        // Polls until the lobby has started something. Returns null if the wait runs out first.
        idle { nextStarted(activity).also { intent = it } != null }
        return intent
    }

    @Test
    fun aTicketJoinsTheTournamentAndItsGameCountsDownTheMultiplier() {
        server.player("player1")!!.apply {
            activeMultiplierType = "MultiplierX2"
            activeMultiplierEnd = System.currentTimeMillis() + 90 * 60_000 // the sticky shows the minutes within the hour
        }
        val lobby = lobby("player1")
        tap(R.id.btnPlay1) // the tournament button while one is on
        click(string(R.string.agree))
        assertTrue(waitForText(string(R.string.popupJoinTournamentMessage)))
        click(string(R.string.yes))

        val intent = nextStartedWithin(lobby)!!
        // The game gets mode 2, and joining spends one ticket, leaving 1 of the player's 2. The
        // server records the player as registered for tournament 2.
        assertEquals(2, intent.getIntExtra("MODE", 0))
        assertEquals(1.0, server.player("player1")!!.ticket, 0.0)
        assertEquals(2, server.player("player1")!!.registeredTournamentId)

        val game = launch(GameActivity::class.java, intent).get()
        val webView = game.findViewById<WebView>(R.id.lytWebView)
        assertTrue(idle { shadowOf(webView).lastLoadedUrl != null })
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("${server.baseUrl}/pages/game?mode=2&user=player1", url)
        // onPageFinished is called by hand, so the game screen acts as if its page had loaded and
        // shows the sticky.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        idle(300) { false }
        // Formatting with 0 and 0 puts 00:00 where the time goes, and splitting there keeps the
        // text on either side. An end 90 minutes away shows 30:00 within the hour, or 29:xx once
        // some seconds have passed.
        val (before, after) = string(R.string.stickyMultiplier, "X2", 0, 0).split("00:00")
        assertTrue(view<TextView>(R.id.lblSticky).text.toString().matches(Regex(Regex.escape(before) + "(29:[0-5]\\d|30:00)" + Regex.escape(after))))
    }

    @Test
    fun noTournamentIsRefused() {
        // Removing the tournament object from the seed leaves no tournament on.
        reseed { remove("tournament") }
        lobby("player1")
        tap(R.id.btnPlay2) // with none on, the second button is the tournament's
        assertTrue(waitForText(string(R.string.popupErrorNoTournament)))
    }

    @Test
    fun aSignedOutPlayerIsSentToSignInFirstAndThenGoesOnJoining() {
        val lobby = lobby("player1", loggedIn = false)
        tap(R.id.btnPlay1)
        val signIn = nextStartedWithin(lobby)!!
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.action)
        shadowOf(lobby).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "player1@example.com"))
        assertTrue(waitForText(string(R.string.agree))) // the terms, the next step of joining
        // Signing in starts no further activity; the join carries on inside the lobby.
        assertNull(nextStarted(lobby))
    }

    @Test
    fun aTournamentNotYetStartedIsRefused() {
        tournamentHours(2, 2 to 20)
        lobby("player1")
        tap(R.id.btnPlay2)
        assertTrue(waitForText(string(R.string.popupErrorTournamentNotStarted)))
    }

    @Test
    fun withoutATicketThePlayerIsSentToClaimOneOrOfferedTheShop() {
        // With no tickets, the unclaimed daily reward is offered first, and Claim opens the task
        // rewards screen.
        server.player("player1")!!.ticket = 0.0
        val lobby = lobby("player1")
        tap(R.id.btnPlay1)
        assertTrue(waitForText(string(R.string.popupHaveUnclaimedTicket)))
        click(string(R.string.claim))
        assertEquals(TaskRewardActivity::class.java.name, nextStartedWithin(lobby)!!.component!!.className)

        // Once the server records the daily bonus as claimed and the state is reloaded, there is
        // no ticket left to claim, so the shop is offered instead.
        server.player("player1")!!.rewardClaims["Daily Bonus"] = System.currentTimeMillis()
        loadState("player1")
        tap(R.id.btnPlay1)
        assertTrue(waitForText(string(R.string.popupNotEnoughTicketMessage)))
    }

    @Test
    fun outsideItsSessionsTheTournamentCannotBePlayed() {
        // The player here is already registered, so the tap is refused with a toast saying the
        // session has not begun, and no game starts.
        tournamentHours(-24, -24 to -20, 2 to 22)
        val lobby = lobby("goalkeeper7") // registered already
        tap(R.id.btnPlay1)
        assertEquals(string(R.string.tournamentTimeNotStarted), ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(lobby))
    }

    @Test
    fun aDeviceLanguageOtherThanIndonesianGivesEnglish() {
        // The qualifiers set the device locale before the lobby opens and asks for its
        // announcement.
        RuntimeEnvironment.setQualifiers("fr-rFR")
        lobby("player1")
        assertTrue(waitForText("Tournament is live")) // the priority announcement, asked for in English
    }

    @Test
    fun anIndonesianDeviceGetsIndonesian() {
        RuntimeEnvironment.setQualifiers("in-rID")
        lobby("player1")
        assertTrue(waitForText("Turnamen dimulai")) // the priority announcement, asked for as id-ID
    }
}
