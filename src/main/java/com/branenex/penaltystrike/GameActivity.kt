/*
 * Hosts a web game in a WebView and keeps the app's own state in step with it. The activity shows
 * a loading dialog, gets the game URL from Api, and serves any requested file that also exists in
 * the app's assets from there. Three timers drive the rest. countDown is a one-second loop that
 * reads the page's balance into inventoryModel and, in tournament mode, checks the tournament
 * dates and time windows. countDownIdle closes the activity after ten minutes without user input.
 * countDownMultiplier shows the active multiplier's remaining time in StickyFragment. onResume
 * creates the sound and the first two timers, and onPause cancels them.
 */
package com.branenex.penaltystrike

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.CountDownTimer
import android.os.Handler
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Api.Companion.tokenModel
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Models.TournamentTime
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.StickyFragment
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.LocaleHelper
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import com.branenex.penaltystrike.Helpers.SoundHelper
import com.branenex.penaltystrike.Helpers.State.Companion.activeMultiplier
import com.branenex.penaltystrike.Helpers.State.Companion.inventoryModel
import com.branenex.penaltystrike.Helpers.State.Companion.tournamentModel
import com.branenex.penaltystrike.Helpers.TutorialHelper
import com.branenex.penaltystrike.Helpers.UIHelper.Companion.showAlertDialog
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import org.json.JSONArray
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import android.os.Bundle
import android.net.NetworkCapabilities

class GameActivity : AppCompatActivity(), TopBarFragment.Listener {
    /**
     * Set by the first back press and cleared by a Runnable posted 2000 ms later, so only a second
     * press inside that window exits.
     */
    private var doubleBackPressed: Boolean = false
    /**
     * Guards countDownMultiplier, which is lateinit and assigned only in countDownTimerMultiplier;
     * callers check this flag before cancelling it.
     */
    private var isCountDownMultiplierStart: Boolean = false
    /**
     * Becomes true in onPageFinished. If the activity pauses before then, onPause dismisses the
     * loading dialog and finishes.
     */
    private var loaded: Boolean = false
    private lateinit var localeHelper: LocaleHelper
    private lateinit var maintenanceHelper: MaintenanceHelper
    private lateinit var loadingDialog: AlertDialog
    /**
     * Built during field initialisation with this activity, before onCreate runs.
     */
    private val api: Api = Api(this)
    private lateinit var loadingPopupDialog: View
    private lateinit var prefs: SharedPreferences
    private lateinit var soundCrowd: SoundHelper
    private lateinit var stickyFragment: StickyFragment
    /**
     * 600000 ms is ten minutes. It is used both as the idle timeout and as the minimum token
     * lifetime that onResume accepts.
     */
    private val tenMinutes = 600000L
    private lateinit var topBarFragment: TopBarFragment
    private lateinit var txtLoading: TextView
    private lateinit var webView: WebView
    /**
     * countDown and countDownIdle are assigned in onResume through countDownTimer and
     * countDownIdleTimer. onPause and onUserInteraction rely on that having happened.
     */
    private lateinit var countDown : CountDownTimer
    private lateinit var countDownIdle : CountDownTimer
    private lateinit var countDownMultiplier : CountDownTimer

    /**
     * True while a tournament-time request is in flight. It prevents duplicate requests and makes
     * checkTournamentTime report true meanwhile.
     */
    internal var fetchingTournamentTime = false
    /**
     * Nothing in this class resets it, so the out-of-hours dialog appears at most once per
     * activity instance.
     */
    internal var isShowingTournamentTimeEndedPopup = false
    /**
     * Starts at creation time, so no fetch happens until the calendar day differs from that
     * moment. Until then, whatever tournamentModel.tournamentTime already holds is used.
     */
    internal var lastFetchTournamentTime = Date()

    /**
     * Read from the "MODE" extra with default 0. It picks which coin field the polling writes and
     * what the top bar shows.
     */
    internal var gameMode : Int = GameMode.CLASSIC.value

    /**
     * Cleared when the spotlight starts, so later focus changes during the same run do not start a
     * second tutorial.
     */
    private var showTutorial = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_game)

        localeHelper = LocaleHelper(this)
        maintenanceHelper = MaintenanceHelper(this)
        prefs = getSharedPreferences(
            getString(R.string.pref_key), Context.MODE_PRIVATE
        )

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        gameMode = intent.getIntExtra("MODE", 0)

        topBarFragment = TopBarFragment.newInstance(gameMode)
        stickyFragment = StickyFragment.newInstance(getString(R.string.stickyMultiplier))
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.topBar, topBarFragment)
            .replace(R.id.sticky, stickyFragment)
            .commit()

        // Inflated with a null parent because it becomes the dialog's content view instead of part
        // of the layout.
        loadingPopupDialog =
            LayoutInflater.from(this@GameActivity).inflate(R.layout.fragment_loading, null)

        val builder = AlertDialog.Builder(this@GameActivity, R.style.popupDialog)
        txtLoading = loadingPopupDialog.findViewById(R.id.txtLoading)
        builder.setView(loadingPopupDialog)
        // The dialog cannot be cancelled, so it stays until onPageFinished or onPause dismisses
        // it.
        builder.setCancelable(false)
        loadingDialog = builder.create()
        loadingDialog.show()
        // Shows a random entry from the loadingText array. onPageStarted replaces it with
        // finalLoadingText.
        setLoadingText()

        webView = findViewById(R.id.lytWebView)

        webView.webViewClient = (object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Hide the page's own top bar and logo; the app shows its own
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('Tob_bar')[0].style.display = 'none'; })()")
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('logo_area')[0].children[0].style.display = 'none'; })()")
                // Scrolls to the bottom of the page content before the WebView is made visible.
                webView.scrollY = view!!.contentHeight
                webView.visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnClose).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.topBar).visibility = View.VISIBLE
                loadingDialog.dismiss()
                loaded = true
                // The multiplier banner is restored only in tournament mode, and only when
                // activeMultiplier has a non-empty type.
                if (gameMode == GameMode.TOURNAMENT.value && activeMultiplier.type.isNotEmpty()) {
                    showActiveMultiplier()
                }
            }

            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                txtLoading.text = getString(R.string.finalLoadingText)

                // The match ignores case, so any page URL containing "error" closes the game with
                // a toast.
                if (url.contains("error", true)) {
                    Toast.makeText(
                        this@GameActivity,
                        getString(R.string.genericError),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }

            // Serve requested files from the app's assets when a file with the same name exists
            override fun shouldInterceptRequest(
                view: WebView,
                url: String
            ): WebResourceResponse? {
                // The last path segment becomes the asset name. For example, the path
                // /game/js/main.js gives main.js. URL.path excludes the query string.
                val urlObject = URL(url)
                val fileName = urlObject.path.substring(urlObject.path.lastIndexOf('/') + 1)

                var inputStream: InputStream? = null
                // Opening only succeeds if an asset with that name exists at the assets root. The
                // open stream is passed on, and WebView reads it as the response body.
                val assetExists = try {
                    inputStream = assets.open(fileName)
                    true
                } catch (e: Exception) {
                    false
                }

                // Returning the super result lets WebView fetch from the network as usual.
                return if (assetExists) getAssetByFileName(fileName, inputStream)
                else super.shouldInterceptRequest(view, url)
            }

            private fun getAssetByFileName(fileName: String, inputStream: InputStream?): WebResourceResponse? {
                return try {
                    // Takes the text after the first dot, so main.js gives "js". Only IOException
                    // is caught here.
                    val extension = fileName.split(".")[1]
                    val mimeType = getContentTypeByExtension(extension)
                    getUtf8EncodedAssetResourceResponse(inputStream, mimeType)
                } catch (ignore: IOException) {
                    null
                }
            }

            private fun getUtf8EncodedAssetResourceResponse(
                inputStream: InputStream?,
                mimeType: String
            ): WebResourceResponse {
                // Declares UTF-8 for every asset, whatever its MIME type.
                return WebResourceResponse(mimeType, "UTF-8", inputStream)
            }
        })

        // JavaScript is needed both by the page and by the evaluateJavascript calls in
        // countDownTimer.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.minimumFontSize = 1
        webView.settings.minimumLogicalFontSize = 1

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.webChromeClient = WebChromeClient()
        webView.webChromeClient = (object : WebChromeClient() {
            // Returns a blank 10×10 ARGB bitmap as the poster WebView shows for video elements.
            override fun getDefaultVideoPoster(): Bitmap {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
            }
        })

        webView.isClickable = true
        webView.setBackgroundColor(Color.BLACK)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // On smaller screens, swallow move events so the page cannot be scrolled
        if (metrics.widthPixels <= 1080) {
            // Returning true for ACTION_MOVE consumes only moves. Taps and other events still
            // reach the WebView.
            webView.setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View?, event: MotionEvent) =
                    event.action == MotionEvent.ACTION_MOVE
            })
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        // The page loads only when api.getUrl invokes its callback, after which Api.url holds the
        // address.
        api.getUrl(UserModel.username, gameMode) {
            webView.loadUrl(Api.url)
        }

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Runs on every focus change. The showTutorial flag and the stored preference keep the
        // tutorial from repeating.
        checkFirstTimeRun()
    }

    override fun onPause() {
        super.onPause()

        // Pairs with onResume, which creates the SoundHelper and both timers anew each time.
        soundCrowd.pause()
        countDown.cancel()
        countDownIdle.cancel()

        // Leaving before the page has finished loading abandons the game.
        if (!loaded) {
            loadingDialog.dismiss()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // A fresh SoundHelper is built on every resume, so the one paused in onPause is replaced.
        soundCrowd = SoundHelper(this, R.raw.crowd, getString(R.string.musicPreferences))
        soundCrowd.start(true)
        val tokenExpireTimeMillis = tokenModel.expiredDate.time
        val nowMillis = Date(System.currentTimeMillis()).time
        val difference = tokenExpireTimeMillis - nowMillis

        // For example, if the token expires in five minutes, the difference is 300000, which is
        // below 600000, so the user is sent to MainActivity.
        if (difference < tenMinutes) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        countDownTimer()
        countDownIdleTimer()
    }

    override fun onDestroy() {
        super.onDestroy()

        maintenanceHelper.detach()
        if (isCountDownMultiplierStart) countDownMultiplier.cancel()
        // Rebuilds LocaleHelper and reapplies the stored "language" preference, falling back to
        // the helper's current locale language.
        localeHelper = LocaleHelper(this)
        prefs.getString("language", localeHelper.locale.language)?.let {
            localeHelper.setLanguage(it)
            resources.updateConfiguration(resources.configuration, resources.displayMetrics)
        }
    }

    override fun onBackPressed() {
        if (doubleBackPressed) {
            super.onBackPressed()
            return
        }
        doubleBackPressed = true
        Toast.makeText(this, R.string.doubleBackButton, Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackPressed = false }, 2000)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        // Every touch or key interaction checks connectivity, then restarts the idle countdown
        // from the full ten minutes.
        if (!isConnectedToInternet()){
            Toast.makeText(this, getString(R.string.networkError), Toast.LENGTH_LONG).show()
            finish()
        }

        countDownIdle.cancel()
        countDownIdle.start()
    }

    /**
     * Callback from TopBarFragment. It rebuilds the multiplier countdown from activeMultiplier's
     * current end date.
     */
    override fun onMultiplierChange() {
        showActiveMultiplier()
    }

    private fun countDownIdleTimer() {
        // onTick does nothing. Only onFinish matters, firing after ten minutes with no
        // onUserInteraction call.
        countDownIdle = object : CountDownTimer(tenMinutes, 1000L){
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                Toast.makeText(this@GameActivity, getString(R.string.idleError), Toast.LENGTH_LONG).show()
                finish()
            }
        }.start()
    }

    private fun isConnectedToInternet() : Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, getNetworkCapabilities yields null and the method returns false.
        val nc = cm.getNetworkCapabilities(cm.activeNetwork)

        return nc != null && nc!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Maps a file extension to the MIME type given to WebResourceResponse. Unlisted extensions
     * yield an empty string.
     */
    private fun getContentTypeByExtension(extension: String): String {
        return when (extension) {
            "js" -> "text/javascript"
            "png" -> "image/png"
            "jpg" -> "image/jpg"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> ""
        }
    }

    private fun setLoadingText() {
        val messageArray = resources.getStringArray(R.array.loadingText)

        txtLoading.text = messageArray.random()
    }

    // Polls the page balance every second and checks the tournament state
    internal fun countDownTimer(){
        // With a duration and interval of 1000 ms, onFinish fires after one second. It ends by
        // calling countDownTimer again, which forms a loop that onPause breaks by cancelling the
        // current instance.
        countDown = object : CountDownTimer(1000L, 1000L) {
            override fun onFinish() {
                // evaluateJavascript hands back a JSON-encoded result of the second p inside
                // div.balance. For example, "\"1,234.50\"" loses its quotes and commas and parses
                // to 1234.5, while "null" or "\"NaN\"" give 0.0. The callback is asynchronous, so
                // the tournament checks below may run before the coin update.
                webView.evaluateJavascript("(function() { return document.querySelectorAll(\"div.balance p\")[1].innerHTML; })();") {
                    val coinValue =
                        if (it != "null" && it != "\"NaN\"") it.replace("\"", "").replace(",", "")
                            .toDouble() else 0.0

                    // Any mode other than CLASSIC writes the tournament balance.
                    if (gameMode == GameMode.CLASSIC.value) {
                        inventoryModel.classicCoin = coinValue
                    } else {
                        inventoryModel.tournamentCoin = coinValue
                    }

                    topBarFragment.updateTopBar()
                }

                if (gameMode == GameMode.TOURNAMENT.value) {
                    // Limits fetching to one request per day, and to one at a time.
                    if (!DateUtils.isToday(lastFetchTournamentTime.time) && !fetchingTournamentTime) {
                        fetchingTournamentTime = true

                        api.getTournamentTime()
                            .getAsJSONArray(object : JSONArrayRequestListener {
                                override fun onResponse(response: JSONArray?) {
                                    // Gson parses TournamentTime dates with this pattern, which
                                    // has no time zone part.
                                    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                                    fetchingTournamentTime = false
                                    lastFetchTournamentTime = Date()
                                    tournamentModel.tournamentTime = gson.fromJson(response.toString(), Array<TournamentTime>::class.java).asList()
                                }

                                override fun onError(anError: ANError) {
                                    fetchingTournamentTime = false
                                    Toast.makeText(this@GameActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
                                    finish()
                                }
                            })
                    }

                    // Checked every second: once tournamentModel.dateEnd has passed, the game
                    // closes.
                    if (tournamentModel.dateEnd.time <= Date(System.currentTimeMillis()).time) {
                        Toast.makeText(this@GameActivity, getString(R.string.tournamentEnds), Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // Outside every time window, shows one OK dialog given an empty callback
                        // and a callback that finishes the activity.
                        if (!checkTournamentTime() && !isShowingTournamentTimeEndedPopup) {
                            isShowingTournamentTimeEndedPopup = true
                            val message = getString(R.string.tournamentTimeEnded)
                            showAlertDialog(this@GameActivity, message, DialogType.OK, { }, { finish() })
                        }
                    }
                }

                countDownTimer()
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    private fun countDownTimerMultiplier(remainingMillis: Long) {
        isCountDownMultiplierStart = true
        // For example, a type of "Multiplier3_abc" gives "Multiplier3" before the underscore,
        // which splits into "" and "3". The last part, "3", is shown.
        val multiplier = activeMultiplier.type.split("_")[0].split("Multiplier")

        countDownMultiplier = object : CountDownTimer(remainingMillis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The remaining time is shown as minutes within the hour and seconds within the
                // minute. For example, 3725000 ms is 62 minutes, minus 60, giving 2 minutes, and
                // 3725 seconds minus 3720 gives 5 seconds, shown as 2 and 5 with the hour dropped.
                stickyFragment.updateText(
                    getString(
                        R.string.stickyMultiplier,
                        multiplier.last(),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        )
                    )
                )
            }

            override fun onFinish() {
                // Cleared so that onDestroy and showActiveMultiplier skip cancelling a timer that
                // has already ended.
                isCountDownMultiplierStart = false
                stickyFragment.hide()
            }
        }.start()
    }

    /**
     * Reports true when there is no schedule or a fetch is pending. Otherwise it reports true only
     * if now lies strictly between the start and end of some TournamentTime entry.
     */
    internal fun checkTournamentTime(): Boolean {
        return if (
            tournamentModel.tournamentTime.isNullOrEmpty() ||
            fetchingTournamentTime
        ) {
            true
        } else {
            val now = Date()
            var isTime = false

            tournamentModel.tournamentTime.forEach {
                if (now.after(it.dateStart) && now.before(it.dateEnd)) {
                    isTime = true
                }
            }

            isTime
        }
    }

    private fun checkFirstTimeRun(){
        val editor = prefs.edit()

        // The preference defaults to true and is written false only when the spotlight tutorial
        // ends.
        val firstTimeInTournament = prefs.getBoolean("firstTimeInTournament", true)

        // The tutorial exists only for tournament mode.
        if (showTutorial && firstTimeInTournament && gameMode == GameMode.TOURNAMENT.value) {
            val tutorialHelper = TutorialHelper(this@GameActivity)

            // Targets are shown in the order they are created: coin, lucky draw, close button,
            // then a welcome with empty content and no circle.
            tutorialHelper.createTarget(
                topBarFragment.lytCoin,
                getString(R.string.firstTimeTournamentCoinTitle),
                getString(R.string.firstTimeTournamentCoinContent),
                noText = true
            )

            tutorialHelper.createTarget(
                topBarFragment.lytLuckyDraw,
                getString(R.string.firstTimeLuckyDrawTitle),
                getString(R.string.firstTimeLuckyDrawContent),
                15f,
                55f,
                noText = true
            )

            tutorialHelper.createTarget(
                findViewById<ImageButton>(R.id.btnClose),
                getString(R.string.firstTimeBackTitle),
                getString(R.string.firstTimeBackContent),
                noText = true
            )

            tutorialHelper.createTarget(
                findViewById<ImageButton>(R.id.btnClose),
                getString(R.string.firstTournamentWelcomeTitle),
                "",
                noCircle = true
            )

            // If the tutorial is left without ending, the preference stays true, so it shows again
            // on the next tournament visit.
            tutorialHelper.start(object : OnSpotlightStateChangedListener {
                override fun onEnded() {
                    editor.putBoolean("firstTimeInTournament",false)
                    editor.apply()
                }
                override fun onStarted() {
                    showTutorial = false
                }
            })
        }
    }

    private fun showActiveMultiplier(){
        // remainingMillis is the multiplier's end time minus now, and it becomes the length of the
        // new countdown.
        val multiplierEndTimeMillis = activeMultiplier.dateEnd.time
        val nowMillis = Date(System.currentTimeMillis()).time
        val remainingMillis = multiplierEndTimeMillis - nowMillis

        // A hidden banner is shown. If it is already showing with a running timer, that timer is
        // cancelled first, so only one countdown updates the text.
        if (!stickyFragment.isShowing()) {
            stickyFragment.show()
        } else if (isCountDownMultiplierStart) {
            countDownMultiplier.cancel()
        }

        countDownTimerMultiplier(remainingMillis)
    }

}
