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
        assertTrue(username.startsWith("guest"))
        click(string(R.string.no))

        val lobbyIntent = idle { main.isFinishing }.let { nextStarted(main) }!!
        assertEquals(LobbyActivity::class.java.name, lobbyIntent.component!!.className)
        assertTrue(userDataFile.readText().contains(username))

        launch(LobbyActivity::class.java, lobbyIntent)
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
        assertTrue(UserModel.isLoggedIn)
    }
}
