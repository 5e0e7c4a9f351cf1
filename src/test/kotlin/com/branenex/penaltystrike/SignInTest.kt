/*
 * Signs a player in with Google from the lobby and checks the three outcomes the server can give
 * for the returned email. The email may be linked to the current player, may belong to another
 * player, or may be refused. The sign-in activity is never run: its result is delivered to the
 * lobby by hand, carrying the email as an extra. The effects are then read from the server's
 * players, UserModel and the lobby's login button.
 */
package com.branenex.penaltystrike

import android.app.Activity
import android.content.Intent
import android.view.View
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SignInTest : AppTest() {

    /** Opens the lobby of a signed-out player, taps its login button and signs in with [email]. */
    private fun signInFromLobby(username: String, email: String): Activity {
        // The player is loaded signed out, so the lobby shows its login button.
        loadPlayer(username, loggedIn = false)
        val lobby = launch(LobbyActivity::class.java).get()
        assertEquals(View.VISIBLE, lobby.findViewById<View>(R.id.btnLogin).visibility)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)) // past the button's double-tap guard
        lobby.findViewById<View>(R.id.btnLogin).performClick()
        val signIn = nextStarted(lobby)!!
        // The intent the lobby started must be the sign-in request, which receiveResult then
        // answers as if the sign-in had succeeded.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.action)
        shadowOf(lobby).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
        return lobby
    }

    @Test
    fun newEmailIsLinkedToThePlayer() {
        val lobby = signInFromLobby("goalkeeper7", "keeper@example.com")
        assertTrue(idle { server.player("goalkeeper7")!!.email == "keeper@example.com" })
        assertTrue(idle { lobby.findViewById<View>(R.id.btnLogin).visibility == View.INVISIBLE })
        assertTrue(UserModel.isLoggedIn)
        assertEquals("goalkeeper7", UserModel.username)
    }

    @Test
    fun emailOfAnotherPlayerSwitchesToThemAndDeactivatesTheOld() {
        val lobby = signInFromLobby("goalkeeper7", "player1@example.com")
        // The email belongs to player1, so the app switches to that account. The old player is
        // deactivated, the coins shown are player1's, and the saved user data names player1.
        assertTrue(idle { !server.player("goalkeeper7")!!.active })
        assertEquals("player1", UserModel.username)
        assertEquals(View.INVISIBLE, lobby.findViewById<View>(R.id.btnLogin).visibility)
        val coins = server.player("player1")!!.classicCoin.toInt().toString()
        assertTrue(idle { view<android.widget.TextView>(R.id.txtCoin).text == coins })
        assertTrue(userDataFile.readText().contains("player1"))
    }

    @Test
    fun emailRefusedByTheServerShowsTheLinkingErrorAndKeepsTheButton() {
        // player1 is already linked to player1@example.com
        val lobby = signInFromLobby("player1", "other@example.com")
        // After the refusal, the server's email, the login button and the signed-out state all
        // stay as they were.
        assertTrue(idle { ShadowToast.getTextOfLatestToast() == string(R.string.linkingError) })
        assertEquals(View.VISIBLE, lobby.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals("player1@example.com", server.player("player1")!!.email)
        assertFalse(UserModel.isLoggedIn)
    }
}
