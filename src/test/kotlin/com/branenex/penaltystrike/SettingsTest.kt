/*
 * Drives the lobby's settings popup. It covers the music and sound toggles, which are written to
 * preferences and shown again on reopening, and the Indonesian language change with its confirm or
 * decline. It also covers a restored lobby and copying the username. Each test opens the popup
 * from a lobby whose announcement is already read, and waits for the Indonesian label as the sign
 * that the popup is up. A tap that comes too soon after another is swallowed by the app's
 * one-second guard, so reopening first runs the main looper past it.
 */
package com.branenex.penaltystrike

import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

class SettingsTest : AppTest() {

    private fun openSettings(): ActivityController<LobbyActivity> {
        val lobby = lobbyWithAnnouncementRead("player1")
        view<View>(R.id.btnSettings).performClick()
        assertTrue(waitForText(string(R.string.langIndonesian)))
        return lobby
    }

    /**
     * True when the view's background shares its constant state with the given drawable. This is
     * how a highlighted button is told apart from a plain one.
     */
    private fun highlighted(id: Int, drawable: Int) =
        view<View>(id).background.constantState == context.getDrawable(drawable)!!.constantState

    /** Buttons ignore a second tap within a second of the clock the app reads. */
    private fun waitOutTheDoubleTapGuard() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    @Test
    fun musicAndSoundEffectChoicesAreSavedAndShownOnReopening() {
        openSettings()
        view<View>(R.id.btnOffMusic).performClick()
        view<View>(R.id.btnOffSfx).performClick()
        // Each default passed is the opposite of the expected value, so a missing key fails the
        // assertion instead of passing by default.
        assertFalse(prefs.getBoolean(string(R.string.musicPreferences), true))
        assertFalse(prefs.getBoolean(string(R.string.sfxPreferences), true))

        view<View>(R.id.btnOnSfx).performClick()
        assertTrue(prefs.getBoolean(string(R.string.sfxPreferences), false))

        view<View>(R.id.btnCancelSettingsPopup).performClick()
        // Closing and reopening inside the guard would leave the second tap ignored and the popup
        // closed.
        waitOutTheDoubleTapGuard()
        view<View>(R.id.btnSettings).performClick()
        assertTrue(waitForText(string(R.string.langIndonesian)))
        // After reopening, each row shows its last choice, not its first: music stays off, while
        // sound effects were turned off and then on again.
        assertTrue(highlighted(R.id.btnOffMusic, R.drawable.button_off_highlight))
        assertTrue(highlighted(R.id.btnOnSfx, R.drawable.button_on_highlight))

        view<View>(R.id.btnOnMusic).performClick()
        assertTrue(prefs.getBoolean(string(R.string.musicPreferences), false))
    }

    /** Taps Indonesian in the settings; the change then waits for the player's answer. */
    private fun askForIndonesian(): LobbyActivity {
        val lobby = openSettings().get()
        view<View>(R.id.btnIdLanguage).performClick()
        assertTrue(waitForText(string(R.string.popupChangeLanguage)))
        return lobby
    }

    @Test
    fun indonesianIsSavedOnConfirmAndTheRestartedGameSpeaksIt() {
        val lobby = askForIndonesian()
        click(string(R.string.yes))

        // Confirming stores the language code "in" and finishes the lobby. The lobby's next intent
        // must restart the app at MainActivity.
        assertEquals("in", prefs.getString("language", null))
        assertTrue(lobby.isFinishing)
        val restart = nextStarted(lobby)!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        // The restart is followed through MainActivity into a new lobby. There, the settings title
        // must equal the Indonesian resource, looked up through a context configured with that
        // locale.
        val main = launch(MainActivity::class.java, restart).get()
        assertTrue(idle { main.isFinishing })
        launch(LobbyActivity::class.java, nextStarted(main)!!)
        view<View>(R.id.btnSettings).performClick()
        val indonesian = context.createConfigurationContext(Configuration().apply { setLocale(Locale("in")) })
        assertTrue(waitForText(indonesian.getString(R.string.settings)))
    }

    @Test
    fun decliningTheLanguageChangeKeepsTheGameAsItIs() {
        val lobby = askForIndonesian()
        click(string(R.string.no))

        // Declining writes no language key and leaves the lobby running, with the English button
        // still highlighted.
        assertNull(prefs.getString("language", null))
        assertFalse(lobby.isFinishing)
        assertTrue(highlighted(R.id.btnEnLanguage, R.drawable.button_on_highlight))
    }

    @Test
    fun theSettingsShownWhenTheLobbyIsRestoredStillWork() {
        // After restore, the popup must be up again, and its music button must still write the
        // preference.
        restore(openSettings())
        assertTrue(waitForText(string(R.string.langIndonesian)))
        view<View>(R.id.btnOffMusic).performClick()
        assertFalse(prefs.getBoolean(string(R.string.musicPreferences), true))
    }

    @Test
    fun copyPutsTheUsernameOnTheClipboard() {
        openSettings()
        view<View>(R.id.btnCopy).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item holds the player's username, and a toast confirms the copy.
        assertEquals("player1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(string(R.string.copyUsername), ShadowToast.getTextOfLatestToast())
    }
}
