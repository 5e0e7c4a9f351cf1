/*
 * Opens the app from a referral link and checks that the code at the end of its path, P1FRIEND, is
 * kept in preferences and prefilled in the lobby's promotion referral field. The first-run popups
 * must be answered in order: privacy policy first, then the sign-in prompt. Only then does
 * MainActivity finish and hand over to the lobby.
 */
package com.branenex.penaltystrike

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReferralLinkTest : AppTest() {

    @Test
    fun referralLinkOpenedAtStartFillsThePromotionReferralField() {
        val link = Uri.parse("${server.baseUrl}/pages/referral/P1FRIEND")
        val main = launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link, context, MainActivity::class.java)).get()
        assertTrue(waitForText(string(R.string.popupPrivacyPolicy)))
        click(string(R.string.agree))
        assertTrue(waitForText(string(R.string.popupGoogleLoginMessage)))
        click(string(R.string.no))

        assertTrue(idle { main.isFinishing })
        assertEquals("P1FRIEND", prefs.getString("referralCode", null))
        // The lobby is started from the intent MainActivity launched when it finished, so it opens
        // as the app itself would open it.
        val lobby = launch(LobbyActivity::class.java, nextStarted(main)!!).get()
        lobby.findViewById<View>(R.id.btnPromotion).performClick()
        assertTrue(idle { view<EditText>(R.id.edtReferral).text.toString() == "P1FRIEND" })
    }
}
