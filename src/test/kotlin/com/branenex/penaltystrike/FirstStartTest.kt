/*
 * Tests MainActivity's start-up paths. On a first run, the privacy prompt leads to registration as
 * a guest, then the sign-in offer, then the lobby. A returning player goes straight to the lobby.
 * Unreadable remote config still reaches the privacy prompt. Each failing start request shows the
 * error dialog with its own code, built from the username and the HTTP status.
 */
package com.branenex.penaltystrike

import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstStartTest : AppTest() {

    @Test
    fun firstRunRegistersOffersSignInAndOpensTheLobbyWithBalances() {
        val main = launch(MainActivity::class.java).get()
        assertTrue(waitForText(string(R.string.popupPrivacyPolicy)))
        click(string(R.string.agree))

        assertTrue(waitForText(string(R.string.popupGoogleLoginMessage)))
        val username = UserModel.username
        // Registration gives the new player a name starting with "guest", and that name is in
        // UserModel by the time the sign-in offer appears.
        assertTrue(username.startsWith("guest"))
        click(string(R.string.no))

        // The lobby is started only as MainActivity finishes, so the test waits for finishing
        // before reading the intent it started.
        val lobbyIntent = idle { main.isFinishing }.let { nextStarted(main) }!!
        assertEquals(LobbyActivity::class.java.name, lobbyIntent.component!!.className)
        assertTrue(userDataFile.readText().contains(username))

        launch(LobbyActivity::class.java, lobbyIntent)
        // The server holds the coins as a Double; toInt drops the fraction, so 500.0 becomes
        // "500", which is what the top bar is expected to show.
        val coins = server.player(username)!!.classicCoin.toInt().toString()
        assertTrue(idle { view<android.widget.TextView>(R.id.txtCoin).text == coins })
    }

    @Test
    fun returningPlayerGoesStraightToTheLobby() {
        returningPlayer("player1", loggedIn = false)
        prefs.edit().putBoolean("firstTime", false).commit()
        val main = launch(MainActivity::class.java).get()
        assertTrue(idle { main.isFinishing })
        assertFalse(shown(string(R.string.popupGoogleLoginMessage)))
        assertEquals(LobbyActivity::class.java.name, nextStarted(main)!!.component!!.className)
        // returningPlayer set loggedIn to false, so this checks that start-up logs the stored
        // player in.
        assertTrue(UserModel.isLoggedIn)
    }

    @Test
    fun unreadableRemoteConfigStillGoesOnToThePrivacyPrompt() {
        // remoteConfig is a JSON string rather than an object, so parsing it fails.
        server.firebasePut("remoteConfig", "\"unreadable\"")
        launch(MainActivity::class.java)
        assertTrue(waitForText(string(R.string.popupPrivacyPolicy)))
    }

    @Test
    fun aFailingStartRequestShowsTheErrorDialogInsteadOfHanging() {
        // failing maps a request path to the HTTP status the server returns for it.
        server.failing["User/RegisterUser"] = 500
        launch(MainActivity::class.java)
        assertTrue(waitForText(string(R.string.popupPrivacyPolicy)))
        click(string(R.string.agree))
        assertTrue(waitForText(string(R.string.errorCode, "0000000000-500-")))

        // goalkeeper7 has no email linked, so the first-login check follows; player1 has one.
        // A failed user-data load shows code 0, as it carries no status.
        for ((call, status, code) in listOf(Triple("User/GetLoginInfo", 404, "player1-404-"),
                Triple("User/IsFirstLoginToday", 500, "goalkeeper7-500-"), Triple("User/GetUserInfo", 500, "player1-0-"))) {
            // Clearing first means only one call fails in each pass. The username is the part of
            // the code before the first '-', so "goalkeeper7-500-" launches as goalkeeper7.
            server.failing.clear()
            server.failing[call] = status
            returningPlayer(code.substringBefore('-'), loggedIn = false)
            launch(MainActivity::class.java)
            // The call name is the assertion message, so a failure names the case that broke.
            assertTrue(call, waitForText(string(R.string.errorCode, code)))
        }
    }
}
