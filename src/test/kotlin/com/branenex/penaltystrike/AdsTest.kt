/*
 * Tests the lobby's rewarded-ad button against the test server. lobby() loads player1's data
 * before launching, as the app does. One test watches a video and checks both the server's balance
 * and the top bar. The other tests cover a restore while the offer popup is open, and turning ads
 * off through remote config.
 */
package com.branenex.penaltystrike

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsTest : AppTest() {

    private fun lobby(): LobbyActivity {
        loadPlayer("player1")
        return launch(LobbyActivity::class.java).get()
    }

    @Test
    fun watchedAdIsRewardedAndTheTopBarShowsTheNewBalance() {
        val lobby = lobby()
        val btnAds = lobby.findViewById<View>(R.id.btnAds)
        // The button appears only after the video has loaded, so the test waits for it before
        // clicking.
        assertTrue(idle { btnAds.visibility == View.VISIBLE })
        btnAds.performClick()
        assertTrue(waitForText(string(R.string.adsMessage)))
        view<View>(R.id.btnWatch).performClick()

        // The reward is granted on the server first. The top bar then shows the new balance only
        // after the lobby reloads it.
        assertTrue(idle { server.player("player1")!!.classicCoin == 520.0 })
        assertTrue(idle { view<TextView>(R.id.txtCoin).text == "520" })
        assertTrue(idle { !shown(string(R.string.adsMessage)) })
    }

    @Test
    fun theOfferShownWhenTheLobbyIsRestoredClosesAndTheLobbyOffersItsOwnAd() {
        loadPlayer("player1")
        val controller = launch(LobbyActivity::class.java)
        val btnAds = controller.get().findViewById<View>(R.id.btnAds)
        assertTrue(idle { btnAds.visibility == View.VISIBLE })
        btnAds.performClick()
        assertTrue(waitForText(string(R.string.adsMessage)))

        // After the process is re-created the offer popup is gone. The new lobby loads its own
        // video and shows the button again.
        val lobby = restore(controller).get()
        assertFalse(shown(string(R.string.adsMessage)))
        assertTrue(idle { lobby.findViewById<View>(R.id.btnAds).visibility == View.VISIBLE })
    }

    @Test
    fun withRewardedAdsOffThereIsNoAdButton() {
        // This is set before the lobby is launched, so the lobby starts with rewarded ads off.
        server.firebasePut("remoteConfig/rewarded_ads", "false")
        val lobby = lobby()
        assertTrue(idle { lobby.findViewById<View>(R.id.btnAds).visibility == View.GONE })
        // The extra wait lets a late ad load finish, so the GONE check below would catch the
        // button turning up afterwards.
        idle(1000) { false }
        assertEquals(View.GONE, lobby.findViewById<View>(R.id.btnAds).visibility)
        assertFalse(shown(string(R.string.adsMessage)))
    }
}
