package com.branenex.penaltystrike

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.ActiveMultiplier
import com.branenex.penaltystrike.ApiGateway.Models.ClassicModel
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.TournamentModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Helpers.State
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.Host
import standin.server.StandInServer
import java.io.File

/** Base of the job tests: a fresh stand-in server and app state for each test, exits trapped. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer
    val context: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)

    class ExitTrapped(val status: Int) : SecurityException("exit $status")

    @Before
    fun startHost() {
        server = StandInServer().start()
        server.useForApp()
        Host.giveDevice(context)
        UserModel.isLoggedIn = false
        UserModel.email = ""
        UserModel.username = ""
        UserModel.isEligibleForReferral = true
        UserModel.referralUrl = ""
        State.tournamentModel = TournamentModel()
        State.classicModel = ClassicModel()
        State.inventoryModel = InventoryModel()
        State.isTournamentExists = false
        State.isTournamentOngoing = false
        State.hasUnreadAnnouncement = false
        State.hasClaimableTaskReward = false
        State.hasClaimableTicket = false
        State.activeMultiplier = ActiveMultiplier()
        ShopActivity.disableBackButton = false
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitTrapped(status)
            override fun checkPermission(perm: java.security.Permission?) {}
        })
    }

    @After
    fun stopHost() {
        @Suppress("DEPRECATION")
        System.setSecurityManager(null)
        server.stop()
    }

    /** Serves seed data changed by [edit] instead of the usual seed. */
    fun reseed(edit: JsonObject.() -> Unit) {
        val seed = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject.apply(edit)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        server.stop()
        server = StandInServer(file).start()
        server.useForApp()
    }

    /** The stored user file that MainActivity writes and LobbyActivity reads. */
    val userDataFile get() = File(context.applicationInfo.dataDir, "userdata.json")

    /** A returning player: their user file, their name in UserModel, tutorials already seen. */
    fun returningPlayer(username: String, loggedIn: Boolean = true, tutorialSeen: Boolean = true) {
        userDataFile.writeText("{\"username\":\"$username\"}")
        UserModel.username = username
        UserModel.isLoggedIn = loggedIn
        prefs.edit().putBoolean("firstTime", !tutorialSeen).putBoolean("firstTimeLobbyTournament", !tutorialSeen)
            .putBoolean("firstTimeInTournament", !tutorialSeen).commit()
    }

    /** Fetches the login token that MainActivity gets before any other screen opens. */
    fun token(): Api {
        val api = Api(context)
        var token = false
        api.regenToken { token = true }
        check(idle { token }) { "no token" }
        return api
    }

    /** Fetches a token and loads the player's data, as MainActivity does before the lobby opens. */
    fun loadState(username: String) {
        var loaded = false
        State(token()).getData(username, { loaded = true })
        check(idle { loaded }) { "user info not loaded" }
    }

    /** A returning player whose data is loaded: the state in which the lobby opens. */
    fun loadPlayer(username: String, loggedIn: Boolean = true) {
        returningPlayer(username, loggedIn)
        loadState(username)
    }

    /** The lobby of a returning player whose first announcement is read, so no priority popup covers it. */
    fun lobbyWithAnnouncementRead(username: String, loggedIn: Boolean = true): ActivityController<LobbyActivity> {
        returningPlayer(username, loggedIn)
        server.player(username)!!.readAnnouncements += 1
        loadState(username)
        return launch(LobbyActivity::class.java)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(context, cls)): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle(1500) { false }
        return controller
    }

    /** [controller]'s activity as the system brings it back from its saved state after ending the process. */
    fun <T : Activity> restore(controller: ActivityController<T>): ActivityController<T> {
        val state = Bundle()
        controller.pause().stop().saveInstanceState(state).destroy()
        @Suppress("UNCHECKED_CAST")
        val restored = Robolectric.buildActivity(controller.get().javaClass as Class<T>, controller.intent).setup(state)
        idle(1500) { false }
        return restored
    }

    fun idle(timeoutMillis: Long = 10000, done: () -> Boolean): Boolean = Host.idleUntil(timeoutMillis, done)

    fun texts(): List<String> = Host.texts()

    /** Waits until some view on screen shows text containing [part]. */
    fun waitForText(part: String, timeoutMillis: Long = 10000): Boolean =
        idle(timeoutMillis) { texts().any { it.contains(part) } }

    fun shown(part: String) = texts().any { it.contains(part) }

    /** Clicks the shown view whose text is [text] (a button as the player sees it). */
    fun click(text: String) {
        val view = Host.rootViews().reversed().firstNotNullOfOrNull { find(it) { v -> v is TextView && v.text.toString().equals(text, true) } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        view.performClick()
        idle(500) { false }
    }

    /** The first shown view with this id in any window, topmost first. */
    fun <T : View> view(id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return Host.rootViews().reversed().firstNotNullOfOrNull { find(it) { v -> v.id == id } } as T?
            ?: throw AssertionError("no view ${context.resources.getResourceEntryName(id)} on screen")
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)
}
