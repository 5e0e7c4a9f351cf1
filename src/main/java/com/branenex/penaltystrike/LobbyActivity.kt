/*
 * Runs the game's main menu screen: it hosts the top bar and sticky fragments, opens the popups,
 * and sends play taps to classic or tournament mode. User data follows one loop: onCreate reads
 * the cached JSON file and renders it with setDataToUI, which writes the file back, and onResume
 * renews the token through Api before loadUser refreshes the shared State and renders again.
 * Google sign-in goes from googleLogin through onActivityResult and handleSignInResult to
 * getUsernameByEmail or linkUserAccount, and then resumes joinTournament when
 * playTournamentAfterLogin is set. On window focus the screen runs checkFirstTimeRun, then
 * checkFirstTimeTournament, then getPriorityAnnouncement, so announcement popups appear only after
 * any spotlight tutorial ends. A daemon timer renews the token every twenty minutes until
 * onDestroy cancels it.
 */
package com.branenex.penaltystrike

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Enums.SignUpFrom
import com.branenex.penaltystrike.ApiGateway.Models.AnnouncementModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.AdsFragment
import com.branenex.penaltystrike.Fragments.AnnouncementDetailFragment
import com.branenex.penaltystrike.Fragments.AnnouncementFragment
import com.branenex.penaltystrike.Fragments.ClassicWinningFragment
import com.branenex.penaltystrike.Fragments.LockerFragment
import com.branenex.penaltystrike.Fragments.PromotionFragment
import com.branenex.penaltystrike.Fragments.SettingsFragment
import com.branenex.penaltystrike.Fragments.StickyFragment
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Fragments.TournamentWinningFragment
import com.branenex.penaltystrike.Fragments.WebViewFragment
import com.branenex.penaltystrike.Helpers.AdHelper
import com.branenex.penaltystrike.Helpers.LocaleHelper
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import com.branenex.penaltystrike.Helpers.SoundHelper
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.TutorialHelper
import com.branenex.penaltystrike.Helpers.UIHelper
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import kotlinx.android.synthetic.main.activity_lobby.*
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.text.SimpleDateFormat
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives callbacks from the top bar and sticky fragments it creates in onCreate. Everything else
 * it reads comes from the static State and UserModel objects and from SharedPreferences.
 */
class LobbyActivity : AppCompatActivity(), TopBarFragment.Listener,
    StickyFragment.Listener {
    /**
     * Started in onResume and paused in onPause, so music plays only while the lobby is in front;
     * the same instance is passed to SettingsFragment.
     */
    internal lateinit var musicBG: SoundHelper
    private lateinit var prefs : SharedPreferences
    private lateinit var settingsPopup: SettingsFragment
    private lateinit var promotionPopup: PromotionFragment
    private lateinit var classicWinningPopup: ClassicWinningFragment
    private lateinit var tournamentWinningPopup: TournamentWinningFragment
    private lateinit var announcementPopup: AnnouncementFragment
    private lateinit var adsPopup: AdsFragment
    /**
     * The cached user record. Its "username" key is replaced after a Google sign-in, and
     * setDataToUI writes the whole object back to userDataFile each time it runs.
     */
    private lateinit var userDataJSON : JSONObject
    private lateinit var userDataFile: File
    private val userDataFilename = "userdata.json"
    private lateinit var firebaseAnalytics : FirebaseAnalytics
    private var doubleBackPressed = false
    private lateinit var lockerFragment: LockerFragment
    internal lateinit var topBarFragment: TopBarFragment
    private lateinit var stickyFragment: StickyFragment
    private lateinit var maintenanceHelper: MaintenanceHelper
    private lateinit var adHelper: AdHelper
    private lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * 20 minutes. It serves as both the initial delay and the period of the token timer.
     */
    private val twentyMinutes: Long = 20 * DateUtils.MINUTE_IN_MILLIS

    /**
     * Request code for the sign-in intent; onActivityResult handles only results that carry this
     * code.
     */
    private val RC_SIGN_IN = 9001

    /**
     * Built when the field is initialised, with this activity as its argument; the same instance
     * is handed to State, so State's fetches use it too.
     */
    val api = Api(this@LobbyActivity)
    private val state = State(api)


    /**
     * onCreate renders once and then sets this to false, so the first loadUser call after that
     * (from onResume) only sets it back to true instead of fetching the data again; every later
     * call fetches.
     */
    private var needLoadInfo = true

    /**
     * Stops a second spotlight tour from starting, because onWindowFocusChanged, and so
     * checkFirstTimeRun, runs on every focus change.
     */
    private var showTutorial = true
    private var showTournamentTutorial = true
    /**
     * Set when a signed-out player taps a tournament button. The sign-in callbacks read it to call
     * joinTournament again, and it is cleared when sign-in fails or the join goes ahead.
     */
    private var playTournamentAfterLogin = false
    /**
     * The second argument makes this a daemon timer, so its thread does not keep the process
     * alive. Its tasks run on that background thread, not the UI thread.
     */
    private val regenTimer = Timer("schedule", true)

    private lateinit var localeHelper : LocaleHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android requires window features to be requested before setContentView; calling it after
        // the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_lobby)

        firebaseAnalytics  = FirebaseAnalytics.getInstance(this)

        maintenanceHelper = MaintenanceHelper(this)

        topBarFragment = TopBarFragment.newInstance()
        stickyFragment = StickyFragment.newInstance(getString(R.string.stickyTournamentWinner), true)

        // Both containers are filled in one transaction. commit is asynchronous, so the fragments'
        // views may not exist yet when the rest of onCreate runs.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, topBarFragment)
                .replace(R.id.sticky, stickyFragment)
                .commit()

        // Hides the status bar, and the screen is locked to portrait.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        prefs = getSharedPreferences(getString(R.string.pref_key),
            MODE_PRIVATE)

        localeHelper = LocaleHelper(this)

        // The saved language wins; with none saved, the current locale's language is used as the
        // default.
        val language = prefs.getString("language", localeHelper.locale.language)

        if(language != null) {
            localeHelper.setLanguage(language)

            // Re-applies the configuration so that resources loaded from here on use the language
            // just set.
            resources.updateConfiguration(
                resources.configuration,
                resources.displayMetrics
            )
        }

        //JSON Data
        userDataFile = File(applicationInfo.dataDir + File.separator + userDataFilename)
        // The file must already exist and hold a JSON object; readText and the JSONObject
        // constructor throw otherwise, and onCreate aborts.
        userDataJSON = JSONObject(userDataFile.readText())

        musicBG = SoundHelper(
            this,
            R.raw.music,
            getString(R.string.musicPreferences)
        )

        // The popups are built once and reused for the activity's lifetime. Each can be dismissed
        // by the user and is marked to keep its instance.
        settingsPopup = SettingsFragment(this, musicBG)
        settingsPopup.isCancelable = true
        settingsPopup.retainInstance = true

        announcementPopup = AnnouncementFragment(this)
        announcementPopup.isCancelable = true
        announcementPopup.retainInstance = true

        classicWinningPopup = ClassicWinningFragment()
        classicWinningPopup.isCancelable = true
        classicWinningPopup.retainInstance = true

        promotionPopup = PromotionFragment(this, topBarFragment)
        promotionPopup.isCancelable = true
        promotionPopup.retainInstance = true

        lockerFragment = LockerFragment()
        lockerFragment.isCancelable = true
        lockerFragment.retainInstance = true

        // A player who is already signed in never sees the Google login button.
        if(UserModel.isLoggedIn) {
            btnLogin.visibility = View.INVISIBLE
        }

        //regen token
        regenTimer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    api.regenToken(
                        { }
                    )
                }
            },
            twentyMinutes, twentyMinutes
        )

        // The two play buttons swap roles: with no tournament ongoing this one joins the
        // tournament, and while one is ongoing it starts classic mode. setDataToUI swaps their
        // images to match.
        btnPlay2.setSafeOnClickListener {
            if(!State.isTournamentOngoing) {
                joinTournament(this)
            } else {
                startGame(GameMode.CLASSIC.value)
            }
        }

        lytTournament.setSafeOnClickListener {
            firebaseAnalytics.logEvent("ps_open_prizesLink", null)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prizeURL)))
            startActivity(intent)
        }

        btnTournamentSchedule.setSafeOnClickListener {
            val popup = WebViewFragment(this,
                getString(R.string.scheduleURL)
            )

            popup.show(supportFragmentManager, "webview_schedule")
        }

        btnLeaderboard.setSafeOnClickListener {
            val intent = Intent(this, LeaderboardActivity::class.java)
            startActivity(intent)
        }

        btnLogin.setSafeOnClickListener {
            firebaseAnalytics.logEvent("ps_click_googleLogin", null)
            googleLogin()
        }

        // The reverse of btnPlay2: during an ongoing tournament this button joins it, otherwise it
        // logs the kick-off event and starts classic mode.
        btnPlay1.setSafeOnClickListener {
            if (State.isTournamentOngoing) {
                joinTournament(this)
            } else {
                firebaseAnalytics.logEvent("ps_play_kickOff", null)
                startGame(GameMode.CLASSIC.value)
            }
        }

        txtPrizes.setSafeOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prizeURL)))
            startActivity(intent)
        }

        imgMiniGame.setSafeOnClickListener {
            val intent = Intent(this, MiniGameListActivity::class.java)
            startActivity(intent)
        }

        //Animation
        btnPlay1.animate().translationX(0F).duration = 1250
        btnPlay2.animate().translationX(0F).duration = 1500
        btnLeaderboard.animate().translationX(0F).duration = 1750
        btnLogin.animate().translationX(0F).duration = 2000

        val imgFlashMiniGame = findViewById<ImageView>(R.id.imgFlashMiniGame)
        imgFlashMiniGame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim))

        //Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance()

        // These defaults apply until checkBonusRewardAvailability fetches and activates server
        // values.
        remoteConfig.setDefaults(R.xml.remote_config_defaults)

        // The isAdded check and turning off the button both keep a second tap from opening the
        // dialog again while it is showing.
        btnSettings.setSafeOnClickListener {
            if (!settingsPopup.isAdded) {
                settingsPopup.showNow(supportFragmentManager, "fragment_settings")
                btnSettings.isClickable = false
            }
        }

        // Unlike settings, this button has no isAdded check; turning off isClickable is what
        // blocks a repeat open.
        btnAnnouncement.setSafeOnClickListener {
            announcementPopup.showNow(supportFragmentManager, "fragment_announcement")
            btnAnnouncement.isClickable = false
        }

        btnAds.setOnClickListener {
            adsPopup.showNow(supportFragmentManager, "fragment_ads")
        }

        btnPromotion.setOnClickListener {
            promotionPopup.showNow(supportFragmentManager, "fragment_promotion")
        }

        btnInventory.setOnClickListener {
            lockerFragment.showNow(supportFragmentManager, "fragment_locker")
        }

        // Renders the cached data at once. needLoadInfo is then cleared, so the onResume that
        // follows does not fetch the same data again.
        setDataToUI(userDataJSON)
        checkTournamentWinner()
        needLoadInfo = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Runs when focus is gained and also when it is lost. Once the tutorials are done, each
        // run still reaches getPriorityAnnouncement and asks the server again.
        checkFirstTimeRun()
    }

    override fun onResume() {
        super.onResume()
        // loadUser runs only after the token renewal calls back, so State is fetched with a
        // current token.
        api.regenToken({ loadUser(userDataJSON) })
        musicBG.start(true)
    }

    override fun onPause() {
        super.onPause()
        musicBG.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        maintenanceHelper.detach()
        // Stops the token timer; without this the timer thread would keep calling api after the
        // activity is gone.
        regenTimer.cancel()
    }

    override fun onBackPressed() {
        // A first press only arms the flag and shows a toast, and the posted runnable disarms it
        // after 2000 ms. A second press within that time leaves the screen. For example, presses
        // at 0 ms and 1500 ms exit, but presses at 0 ms and 2500 ms only show the toast twice.
        if(doubleBackPressed) {
            super.onBackPressed()
            finish()
            return
        }

        doubleBackPressed = true

        Toast.makeText(this, R.string.doubleBackButton, Toast.LENGTH_SHORT).show()

        Handler().postDelayed(Runnable {
            doubleBackPressed = false
        }, 2000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from other activities are ignored here.
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
        }
    }

    //Start Region: Listeners
    override fun onMultiplierChange() {
        // Defers to the interface's default implementation; the lobby adds nothing of its own.
        super.onMultiplierChange()
    }

    override fun onBtnShopClick() {
        firebaseAnalytics.logEvent("ps_open_shop", null)
    }

    //End region

    //Start region: StickyFragment.Listener
    override fun onStickyClick() {
        startActivity(Intent(this, FormActivity::class.java))
    }
    //End region

    fun returnFromFragment() {
        // A fragment calls this when it closes. Setting the flag first makes loadUser fetch fresh
        // data even if it was false.
        needLoadInfo = true
        loadUser(userDataJSON)
    }

    /**
     * requestEmail makes the returned account carry the email, which signIn reads to find the
     * username.
     */
    private fun googleLogin() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * The checks run in this order: tournament exists, then signed in, then start time, then
     * tickets, then registration. A signed-out player is sent to Google sign-in, and
     * playTournamentAfterLogin makes the sign-in's answer call back here afterwards.
     */
    private fun joinTournament(context: Context) {
        firebaseAnalytics.logEvent("ps_play_tournament", null)

        if(!State.isTournamentExists) {
            UIHelper.showAlertDialog(
                context,
                context.getString(R.string.popupErrorNoTournament),
                DialogType.OK
            )
        } else if (!UserModel.isLoggedIn) {
            // Performing a click on btnLogin, rather than calling googleLogin directly, also logs
            // the login event and goes through the same debounce.
            playTournamentAfterLogin = true
            btnLogin.performClick()
        } else if (State.tournamentModel.dateStart.time >= Date(System.currentTimeMillis()).time &&
                Date(System.currentTimeMillis()).time <= State.tournamentModel.dateEnd.time) {
            UIHelper.showAlertDialog(
                context,
                context.getString(R.string.popupErrorTournamentNotStarted),
                DialogType.OK
            )
        } else if(!State.tournamentModel.isRegistered && State.inventoryModel.ticket <= 0) {
            // Not registered and holding no ticket. A claimable ticket leads to
            // TaskRewardActivity; otherwise the YES_NO dialog's confirm action opens the shop
            // through the top bar's button.
            if(State.hasClaimableTicket) {
                UIHelper.showAlertDialog(
                    context,
                    context.getString(R.string.popupHaveUnclaimedTicket),
                    DialogType.CLAIM,
                    {
                        startActivity(Intent(this, TaskRewardActivity::class.java))
                    }
                )
            } else {
                UIHelper.showAlertDialog(
                    context,
                    context.getString(R.string.popupNotEnoughTicketMessage),
                    com.branenex.penaltystrike.ApiGateway.Enums.DialogType.YES_NO,
                    {
                        topBarFragment.btnShop.performClick()
                    }
                )
            }
        } else if(!State.tournamentModel.isRegistered && State.inventoryModel.ticket > 0) {
            // Not registered but holding at least one ticket: the player must accept the terms
            // dialog before JoinTournamentPrompt is built and invoked.
            UIHelper.showAlertDialogTNC(
                context,
                "",
                DialogType.TNC,
                {
                    playTournamentAfterLogin = false
                    JoinTournamentPrompt(this, context)()
                }
            )
        } else {
            // Already registered. startGame still checks the tournament's time windows before it
            // opens the game.
            playTournamentAfterLogin = false
            startGame(GameMode.TOURNAMENT.value)
        }
    }

    private fun handleSignInResult(result: GoogleSignInResult){
        // A failed sign-in clears the pending tournament flag, so a later successful sign-in does
        // not jump into the tournament.
        if (result.isSuccess) {
            signIn(result.signInAccount!!)
        } else {
            firebaseAnalytics.logEvent("ps_click_googleLoginFailed", null)
            playTournamentAfterLogin = false
        }
    }

    /**
     * Stores the email first; getUsernameByEmail then either adopts the server's username or links
     * the current one to this email.
     */
    private fun signIn(account: GoogleSignInAccount) {
        UserModel.email = account.email.toString()
        getUsernameByEmail(account.email.toString())
    }

    /**
     * Runs the first-run spotlight tour, then hands off to the tournament tour, which in turn
     * leads to the announcement popups.
     */
    private fun checkFirstTimeRun() {
        // The same editor is passed on to checkFirstTimeTournament, and both write their flags
        // through it.
        val editor = prefs.edit()
        val firstTime = prefs.getBoolean("firstTime", true)
        val firstTimeTournament = prefs.getBoolean("firstTimeLobbyTournament", true)

        // Needs both the in-memory flag (once per activity) and the saved preference (once per
        // install).
        if(showTutorial && firstTime) {
            showTutorial = false

            val tutorialHelper = TutorialHelper(this)

            tutorialHelper.createTarget(
                topBarFragment.lytCoin,
                getString(R.string.firstTimeCoinTitle),
                getString(R.string.firstTimeCoinContent),
                isRightPosition = true)
            tutorialHelper.createTarget(
                topBarFragment.lytTicket,
                getString(R.string.firstTimeTicketTitle),
                getString(R.string.firstTimeTicketContent),
                isRightPosition = true)
            tutorialHelper.createTarget(
                topBarFragment.btnReward,
                getString(R.string.rewards),
                getString(R.string.firstTimeRewardContent),
                isRightPosition = true)
            tutorialHelper.createTarget(
                topBarFragment.btnShop,
                getString(R.string.shop),
                getString(R.string.firstTimeShopContent),
                15f, 15f, isRightPosition = true)

            // Points at whichever button currently starts classic mode: btnPlay1 when no
            // tournament is ongoing, btnPlay2 while one is, matching the click handlers.
            if(!State.isTournamentOngoing) {
                tutorialHelper.createTarget(
                    btnPlay1, getString(R.string.firstTimePlayTitle),
                    getString(R.string.firstTimePlayContent)
                )
            } else {
                tutorialHelper.createTarget(
                    btnPlay2, getString(R.string.firstTimePlayTitle),
                    getString(R.string.firstTimePlayContent)
                )
            }

            if(State.isTournamentExists) {
                tutorialHelper.createTarget(
                    lytTournament, getString(R.string.firstTimeTournamentInfoTitle),
                    getString(R.string.firstTimeTournamentInfoContent),
                    270f, 30f
                )
            }

            // The tournament target goes to the other play button, the reverse of the choice
            // above.
            if(!State.isTournamentOngoing) {
                tutorialHelper.createTarget(
                    btnPlay2, getString(R.string.firstTimeTournamentTitle),
                    getString(R.string.firstTimeTournamentContent)
                )
            } else {

                tutorialHelper.createTarget(
                    btnPlay1, getString(R.string.firstTimeTournamentTitle),
                    getString(R.string.firstTimeTournamentContent)
                )
            }

            tutorialHelper.createTarget(
                btnLeaderboard, getString(R.string.leaderboard),
                getString(R.string.firstTimeLeaderboardContent)
            )

            // The "firstTime" flag is saved only when the tour ends, so a tour that is cut off
            // shows again on the next launch.
            tutorialHelper.start(object : OnSpotlightStateChangedListener {
                override fun onStarted() {
                    showTutorial = false
                }

                override fun onEnded() {
                    editor.putBoolean("firstTime", false)
                    editor.apply()
                    
                    checkFirstTimeTournament(firstTimeTournament, editor)
                }
            })
        } else {
            checkFirstTimeTournament(firstTimeTournament, editor)
        }
    }
    
    /**
     * Shows a second tour only when a tournament exists and is ongoing, the player has not seen
     * it, and it has not already run in this activity. Every path ends in getPriorityAnnouncement.
     */
    private fun checkFirstTimeTournament(firstTimeTournament : Boolean, editor : SharedPreferences.Editor) {
        if (firstTimeTournament && State.isTournamentExists && State.isTournamentOngoing && showTournamentTutorial) {
            showTournamentTutorial = false

            val tutorialHelper = TutorialHelper(this)

            tutorialHelper.createTarget(
                lytTournament,
                getString(R.string.firstTimeOngoingTournamentTitle),
                getString(R.string.firstTimeOngoingTournamentContent),
                300f
            )

            // The sign-in step is included only for signed-out players; the empty string gives
            // that target no body text.
            if (!UserModel.isLoggedIn) {
                tutorialHelper.createTarget(
                    btnLogin,
                    getString(R.string.firstTimeOngoingTournamentGoogleTitle),
                    ""
                )
            }

            tutorialHelper.createTarget(
                btnPlay1,
                getString(R.string.firstTimeOngoingJoinTournamentTitle),
                ""
            )

            tutorialHelper.start(object : OnSpotlightStateChangedListener {
                override fun onStarted() {
                    showTutorial = false
                }

                override fun onEnded() {
                    editor.putBoolean("firstTimeLobbyTournament", false)
                    editor.apply()

                    getPriorityAnnouncement()
                }
            })
        } else {
            getPriorityAnnouncement()
        }
    }

    /**
     * On success it re-renders the JSON it was given and refreshes the top bar; a failed fetch
     * leaves the screen unchanged.
     */
    private fun loadUser(userDataJSON: JSONObject) {
        if(needLoadInfo) {
            state.getData(
                UserModel.username,
                {
                    setDataToUI(userDataJSON)
                    topBarFragment.updateTopBar()
                },
                { }
            )
        } else {
            needLoadInfo = true
        }
    }

    /**
     * Persists the JSON first, then updates the tournament panel, the play-button images, the
     * winnings popup and the announcement icon from State, and finally checks the remote ad flag.
     */
    private fun setDataToUI(userDataJSON: JSONObject) {
        userDataFile.writeText(userDataJSON.toString())

        if(State.isTournamentExists) {
            loadTournamentInfo()
        } else {
            hideTournamentInfo()
        }

        // The images follow the same swap as the click handlers, so each button shows the mode it
        // will start.
        if(State.isTournamentOngoing) {
            btnPlay2.setImageDrawable(getDrawable(R.drawable.button_tournament_kickoffmode))
            btnPlay1.setImageDrawable(getDrawable(R.drawable.button_play_tournament))
        } else {
            btnPlay2.setImageDrawable(getDrawable(R.drawable.button_tournament_default))
            btnPlay1.setImageDrawable(getDrawable(R.drawable.button_play_kickoff))
        }

        // Shown only when there are classic winnings to report and the dialog is not already
        // attached; showing an attached fragment again would throw.
        if(State.classicModel.classicWinningCoin > 0) {
            if(!classicWinningPopup.isAdded) {
                classicWinningPopup
                    .showNow(supportFragmentManager, "fragment_classic_winning_popup")
            }
        }

        btnAnnouncement.setImageResource(
            if(State.hasUnreadAnnouncement)
            {
                R.drawable.button_announcement_notif
            } else {
                R.drawable.button_announcement
            }
        )

        checkBonusRewardAvailability()
    }

    /**
     * For example, a tournament launch outside every time window shows the "not started" toast and
     * opens nothing. GameActivity reads the mode from the "MODE" extra.
     */
    fun startGame(mode: Int) {
        if(isEligibleToPlay(mode)) {

            val intent = Intent(this, GameActivity::class.java)

            intent.putExtra("MODE", mode)
            startActivity(intent)

        } else {
            Toast.makeText(this, getString(R.string.tournamentTimeNotStarted), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Classic mode is always allowed. Tournament mode is allowed when no windows are listed, or
     * when the current time is strictly inside at least one window. With a window of 10:00 to
     * 12:00, 11:00 passes, and exactly 10:00 or 12:00 fails, because after and before both exclude
     * equal times.
     */
    private fun isEligibleToPlay(mode: Int): Boolean {
        if (mode == GameMode.TOURNAMENT.value) {
            val date = Date()

            if (State.tournamentModel.tournamentTime.isNullOrEmpty()) {
                return true
            } else {
                var isTimerValid = false
                // The loop does not stop at the first match; it only ever sets the result to true.
                for (model in State.tournamentModel.tournamentTime) {
                    if (date.after(model.dateStart) && date.before(model.dateEnd)) {
                        isTimerValid = true
                    }
                }
                return isTimerValid
            }
        }
        return true
    }

    /**
     * On success the server's username replaces the local one. On error the local username is
     * linked to this email instead.
     */
    private fun getUsernameByEmail(email: String) {
        api.getUsernameByEmail(email)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        val oldUsername = userDataJSON.getString("username")

                        // The old value is kept in oldUsername before it is overwritten, so the
                        // comparison below can still see it.
                        userDataJSON.remove("username")
                        userDataJSON.put("username", response.getString("username"))

                        UserModel.username = response.getString("username")
                        UserModel.isLoggedIn = true

                        btnLogin.visibility = View.INVISIBLE

                        // Forces a real fetch, so the screen and the cached file show the
                        // signed-in account's data.
                        needLoadInfo = true
                        loadUser(userDataJSON)
                        // This resumes the tournament flow that sent the player to sign in, now
                        // that the player is signed in.
                        if (playTournamentAfterLogin) joinTournament(this@LobbyActivity)

                        // When the email belongs to a different account, the local one that was in
                        // use before sign-in is deactivated; matching names leave it alone.
                        if (oldUsername != response.getString("username")) {
                            deactivateUser(oldUsername)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        linkUserAccount(email)
                    }
                })
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * Fire-and-forget: both the response and any error are ignored, so the caller goes on
     * regardless of the outcome.
     */
    private fun deactivateUser(username: String) {
        api.deactivateUser(username)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                    }

                    override fun onError(anError: ANError?) {
                    }
                })
    }

    /**
     * Only an error with code 400 leaves the player signed out, with a toast. Success and every
     * other error both mark the player as signed in and resume any pending tournament join.
     */
    private fun linkUserAccount(email: String) {
        api.linkUserAccount(email, UserModel.username, SignUpFrom.GOOGLE)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        UserModel.isLoggedIn = true
                        btnLogin.visibility = View.INVISIBLE

                        // needLoadInfo is not set first here, so if it is false this call only
                        // sets it to true and does not fetch.
                        loadUser(userDataJSON)
                        if (playTournamentAfterLogin) joinTournament(this@LobbyActivity)
                    }

                    override fun onError(anError: ANError?) {
                        if (anError != null && anError.errorCode == 400) {
                            Toast.makeText(this@LobbyActivity, getString(R.string.linkingError), Toast.LENGTH_LONG).show()
                        }
                        else {
                            UserModel.isLoggedIn = true
                            btnLogin.visibility = View.INVISIBLE

                            loadUser(userDataJSON)
                            if (playTournamentAfterLogin) joinTournament(this@LobbyActivity)
                        }
                    }
                })
    }

    /**
     * The logo fades in over 500 ms; only then does the panel bounce and the flashes fade in over
     * 1000 ms, while both flashes start rotating at once in opposite directions.
     */
    private fun loadTournamentInfo() {
        lytTournament.visibility = View.VISIBLE
        imgTournamentLogo.visibility = View.VISIBLE
        imgTournamentLogo.animate().alpha(1f).setDuration(500).withEndAction {
            YoYo.with(Techniques.BounceIn).duration(700).playOn(lytTournament)

            imgFlash.animate().alpha(1f).apply { duration = 1000 }
            imgFlash2.animate().alpha(1f).apply { duration = 1000 }
            gifShine.visibility = View.VISIBLE
        }
        imgFlash.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim))
        imgFlash2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_anim))

        // Locale.US keeps digits and separators fixed whatever the app language is; the time shows
        // in 24-hour form inside parentheses.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val timeFormat = SimpleDateFormat("(HH:mm)", Locale.US)

        txtEndDate.text = dateFormat.format(State.tournamentModel.dateEnd)
        txtEndTime.text = timeFormat.format(State.tournamentModel.dateEnd)
        txtStartDate.text = dateFormat.format(State.tournamentModel.dateStart)
        txtStartTime.text = timeFormat.format(State.tournamentModel.dateStart)
        // A ranking of zero or less means no rank yet, shown as "-".
        txtCurrentRank.text =
                if(State.tournamentModel.ranking > 0) {
                    getString(R.string.ranking, State.tournamentModel.ranking)
                } else {
                    "-"
                }
        // Rounded to the nearest whole coin, with halves going up: 12.5 shows as 13 and 12.4 as
        // 12.
        txtCoinTournament.text = State.tournamentModel.totalCoinWon.roundToInt().toString()

        // Rank and coin stats appear only for registered players. GONE removes them from the
        // layout rather than leaving empty space.
        if (State.tournamentModel.isRegistered) {
            imgRank.visibility = View.VISIBLE
            txtCurrentRank.visibility = View.VISIBLE
            imgCoinTournament.visibility = View.VISIBLE
            txtCoinTournament.visibility = View.VISIBLE
        } else {
            imgRank.visibility = View.GONE
            txtCurrentRank.visibility = View.GONE
            imgCoinTournament.visibility = View.GONE
            txtCoinTournament.visibility = View.GONE
        }
    }

    /**
     * Resetting alpha to 0 makes the fade-in in loadTournamentInfo start from invisible the next
     * time it runs, and clearAnimation stops the rotations.
     */
    private fun hideTournamentInfo() {
        lytTournament.visibility = View.INVISIBLE
        imgTournamentLogo.visibility = View.INVISIBLE
        imgTournamentLogo.alpha = 0f
        imgFlash.alpha = 0f
        imgFlash2.alpha = 0f
        gifShine.visibility = View.INVISIBLE

        imgFlash.clearAnimation()
        imgFlash2.clearAnimation()
    }

    /**
     * Asks the server whether this user won a tournament. A network error changes nothing on
     * screen.
     */
    private fun checkTournamentWinner(){
        api.getTournamentWinner(UserModel.username)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        val isTournamentWinner = response.getBoolean("isTournamentWinner")
                        val tournamentId = response.getInt("tournamentId")
                        // The popup flag is stored per tournament; for tournament id 42 the key is
                        // "tournament-42". A missing key counts as true, so the popup shows.
                        val showPopup = prefs.getBoolean("tournament-"+tournamentId, true)

                        // The sticky banner shows for every winner; the popup also needs the flag
                        // above to be true.
                        if (isTournamentWinner){
                            stickyFragment.show()
                            if(showPopup) {
                                tournamentWinningPopup = TournamentWinningFragment(this@LobbyActivity, tournamentId)
                                tournamentWinningPopup.isCancelable = true
                                tournamentWinningPopup.retainInstance = true
                                tournamentWinningPopup.showNow(supportFragmentManager, "fragment_tournament_winning_popup")
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                    }
                })
    }

    //Start Region; OnClick
    private fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        setOnClickListener(SafeClickListener { onSafeClick(it) })
    }

    /**
     * Drops taps that come too soon after the last accepted one. With the default 1000 ms, taps at
     * elapsedRealtime 5000 and 5600 run only the first, and a tap at 6100 runs again. Each wrapped
     * view gets its own instance and so its own timestamp.
     */
    class SafeClickListener(
            private var defaultInterval: Int = 1000,
            private val onSafeClick: (View) -> Unit
    ) : View.OnClickListener {

        private var lastTimeClicked: Long = 0
        override fun onClick(v: View) {
            // elapsedRealtime is used because it does not jump when the wall clock is changed.
            if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                return
            }
            lastTimeClicked = SystemClock.elapsedRealtime()
            onSafeClick(v)
        }
    }
    //End Region;

    private fun getPriorityAnnouncement(){
        // Sets the notification icon from State first, before the server answers.
        if(State.hasUnreadAnnouncement) {
            btnAnnouncement.setImageResource(R.drawable.button_announcement_notif)
        }

        api
                .getAnnouncement(localeHelper.locale.language, true)
                .getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray?) {
                        // The pattern has no time zone or fraction of a second, so dates in the
                        // response must match it exactly for Gson to parse them.
                        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                        val data = gson.fromJson(response.toString(), Array<AnnouncementModel>::class.java).toList()

                        // Show every unread announcement
                        if (data.isNotEmpty()) {
                            data.forEach {
                                if (!it.hasRead) {
                                    // Each unread item opens its own popup with the same tag, so
                                    // several unread items give several dialogs stacked at once.
                                    var announcementDetailPopup = AnnouncementDetailFragment(this@LobbyActivity, it, true)
                                    announcementDetailPopup.isCancelable = true
                                    announcementDetailPopup.retainInstance = true
                                    announcementDetailPopup.showNow(supportFragmentManager, "fragment_announcement_detail_idx")
                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                    }
                })
    }

    /**
     * Runs on every setDataToUI, so each call fetches again and, when the flag is on, builds a new
     * AdHelper bound to btnAds.
     */
    private fun checkBonusRewardAvailability() {
        // 0 is the minimum fetch interval in seconds, so cached values are not reused; activate
        // must finish before the values read below change.
        remoteConfig.fetch(0)
                .onSuccessTask { remoteConfig.activate() }
                .addOnSuccessListener {
                    // This reads the value once the fetched values are activated.
                    if(remoteConfig.getBoolean(getString(R.string.FB_REWARDED_ADS))) {
                        // With the flag on, the ad button is handed to AdHelper; with it off the
                        // button is removed from the layout.
                        adHelper = AdHelper(this, supportFragmentManager)
                        adHelper.initAds(btnAds)
                    } else {
                        btnAds.visibility = View.GONE
                    }
                }
    }
}
