/*
 * Shows a portrait, full-screen leaderboard that fetches the ranking list for one game mode at a
 * time and pairs it with the current user's own rank and winnings, taken from the shared State.
 * loadView starts the request and shows the progress bar. On success it fills the RecyclerView and
 * calls setModeView, which resets the header, applies the mode-specific tabs, images and note, and
 * finally hides the progress bar again. The tab buttons and, during a tournament, a horizontal
 * swipe on the list call loadView, and the active tab is disabled so it can't reload itself.
 * Without an ongoing tournament the tabs are hidden and only the classic board is shown.
 */
package com.branenex.penaltystrike

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.Adapters.LeaderboardListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Models.LeaderboardModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import com.branenex.penaltystrike.Helpers.State
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray

@Suppress("DEPRECATION")
class LeaderboardActivity : AppCompatActivity() {
    /**
     * Built with the activity itself during object construction, before onCreate runs.
     */
    private val api: Api = Api(this)
    /**
     * Set in onCreate; onDestroy detaches it, so it must be assigned before the activity can be
     * destroyed.
     */
    private lateinit var maintenanceHelper: MaintenanceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView adds content;
        // calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_leaderboard)
        maintenanceHelper = MaintenanceHelper(this@LeaderboardActivity)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fmTopBar, TopBarFragment.newInstance())
            .commit()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViewById<ImageButton>(R.id.btnBack).apply {
            setOnClickListener { finish() }
        }
        findViewById<Button>(R.id.btnClassic).apply {
            setOnClickListener { loadView(GameMode.CLASSIC.value) }
        }
        findViewById<Button>(R.id.btnTournament).apply {
            setOnClickListener { loadView(GameMode.TOURNAMENT.value) }
        }
        findViewById<TextView>(R.id.txtCurrentUsername).apply {
            text = UserModel.username
        }
        findViewById<TextView>(R.id.txtCurrentRank).apply {
            // Initial classic values only; setModeView overwrites both fields once a list has
            // loaded.
            text = String.format("%s", State.classicModel.ranking)
        }
        findViewById<TextView>(R.id.txtCurrentWon).apply {
            text = State.classicModel.totalCoinWon.roundToInt().toString()
        }

        // With no ongoing tournament both tabs are hidden and the swipe listener is never
        // installed, so the classic board is the only view the screen can reach.
        if (!State.isTournamentOngoing) {
            findViewById<Button>(R.id.btnClassic).apply {
                visibility = View.GONE
            }
            findViewById<Button>(R.id.btnTournament).apply {
                visibility = View.GONE
            }

            findViewById<TextView>(R.id.txtLeaderboardTitle).apply {
                text = getString(R.string.leaderboardClassicTitle)
            }

            loadView(mode = GameMode.CLASSIC.value)
        } else {
            initSwipeGesture()
            loadView(mode = GameMode.TOURNAMENT.value)
        }
    }

    /**
     * During a tournament, each resume reloads the tournament board by going through the tab's
     * click listener.
     */
    override fun onResume() {
        super.onResume()

        if (State.isTournamentOngoing) {
            findViewById<Button>(R.id.btnTournament).performClick()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        maintenanceHelper.detach()
    }

    /**
     * The mode is a GameMode value, matching the tab buttons and setModeView.
     */
    private fun loadView(mode: Int) {
        // Hides the list and shows the spinner; the spinner is cleared by setModeView on success
        // or directly in onError.
        loadingBar(true)
        api.getRankingListByMode(mode).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                // The JSON array is parsed into LeaderboardModel entries, and the adapter receives
                // the same mode so its rows can render per mode.
                val data = Gson().fromJson(
                    response.toString(),
                    Array<LeaderboardModel>::class.java
                ).asList()
                findViewById<RecyclerView>(R.id.list_rank).apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = LeaderboardListAdapter(data, mode)
                }
                // Called only after the list is in place, so the tabs and header change together
                // with the data.
                setModeView(mode)
            }

            // On failure the list becomes visible again with whatever it last held, and the tabs
            // keep their previous state.
            override fun onError(anError: ANError) {
                loadingBar(false)
                Toast.makeText(this@LeaderboardActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * rank and won stay 0 if mode matches neither branch, which leaves the "no rank" defaults set
     * below.
     */
    private fun setModeView(mode: Int) {
        var rank = 0
        var won = 0

        //Set Default View
        findViewById<TextView>(R.id.txtCurrentRank).apply {
            // Both fields start as the "no rank" text and are replaced only by positive values at
            // the end of the method.
            text = getString(R.string.noRank)
        }
        findViewById<TextView>(R.id.txtCurrentWon).apply {
            text = getString(R.string.noRank)
        }
        findViewById<ImageView>(R.id.imgHeaderCoin).apply {
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.txtCurrentRank).apply {
            visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.imgMedal).apply {
            visibility = View.INVISIBLE
        }

        //Set Mode
        when (mode) {
            GameMode.CLASSIC.value -> {
                rank = State.classicModel.ranking
                // roundToInt rounds a tie upwards, so 12.5 coins shows as 13, and it throws if the
                // value is NaN.
                won = State.classicModel.totalCoinWon.roundToInt()

                //Image
                findViewById<TextView>(R.id.txtCurrentUsername).apply {
                    text = UserModel.username
                }
                findViewById<ImageView>(R.id.imgCurrentCoin).apply {
                    setImageResource(R.drawable.coin_reward)
                }
                //Tab
                findViewById<Button>(R.id.btnClassic).apply {
                    setBackgroundResource(R.drawable.leaderboard_classic_highlight)
                }
                findViewById<Button>(R.id.btnTournament).apply {
                    setBackgroundResource(R.drawable.leaderboard_tournament)
                }
                // Disabling the active tab stops a repeated tap or swipe from reloading the board
                // that is already shown; the swipe handler checks isEnabled for exactly this.
                findViewById<Button>(R.id.btnClassic).apply {
                    isEnabled = false
                }
                findViewById<Button>(R.id.btnTournament).apply {
                    isEnabled = true
                }
                findViewById<TextView>(R.id.listWinningsTitle).apply {
                    text = getString(R.string.prizes)
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                }

                //with tournament
                if (State.isTournamentExists) {
                    findViewById<TextView>(R.id.txtLeaderboardNote).apply {
                        text = getString(R.string.classicNote)
                    }
                } else { //without tournament
                    // From API 24 the framework Html.fromHtml with a flag is used, and older
                    // devices go through HtmlCompat. LinkMovementMethod is what makes links in the
                    // note clickable.
                    val noOngoingTournamentNote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(getString(R.string.classicNoteNoTournament), Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        HtmlCompat.fromHtml(getString(R.string.classicNoteNoTournament), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    }
                    findViewById<TextView>(R.id.txtLeaderboardNote).apply {
                        text = noOngoingTournamentNote
                        movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
            GameMode.TOURNAMENT.value -> {
                rank = State.tournamentModel.ranking
                won = State.tournamentModel.totalCoinWon.roundToInt()

                //Image
                findViewById<TextView>(R.id.txtCurrentUsername).apply {
                    text = UserModel.username
                }
                findViewById<ImageView>(R.id.imgCurrentCoin).apply {
                    setImageResource(R.drawable.coin_tournament_icon)
                }
                findViewById<ImageView>(R.id.imgHeaderCoin).apply {
                    visibility = View.VISIBLE
                }

                //Tab
                findViewById<Button>(R.id.btnClassic).apply {
                    setBackgroundResource(R.drawable.leaderboard_classic)
                }
                findViewById<Button>(R.id.btnTournament).apply {
                    setBackgroundResource(R.drawable.leaderboard_tournament_highlight)
                }
                findViewById<Button>(R.id.btnClassic).apply {
                    isEnabled = true
                }
                findViewById<Button>(R.id.btnTournament).apply {
                    isEnabled = false
                }
                findViewById<TextView>(R.id.listWinningsTitle).apply {
                    text = getString(R.string.winnings)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }

                // The start and end are each shown as a day/month/year date plus a parenthesised
                // 24-hour time, formatted in the device's default time zone. The four values fill
                // the tournamentNote string in that order.
                val simpleDate = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                val simpleTime = SimpleDateFormat("(HH:mm)", Locale.US)
                val note = getString(R.string.tournamentNote,
                    simpleDate.format(State.tournamentModel.dateStart),
                    simpleTime.format(State.tournamentModel.dateStart),
                    simpleDate.format(State.tournamentModel.dateEnd),
                    simpleTime.format(State.tournamentModel.dateEnd))
                findViewById<TextView>(R.id.txtLeaderboardNote).apply {
                    text = note
                }
            }
        }

        // A value of 0 or below keeps the "no rank" text. For example, won = 0 leaves the default,
        // while won = 40 shows "40".
        if (won > 0){
            findViewById<TextView>(R.id.txtCurrentWon).apply {
                text = "$won"
            }
        }

        if (rank > 0) {
            findViewById<TextView>(R.id.txtCurrentRank).apply {
                text = "$rank"
            }
            // Ranks 1 to 3 replace the number with a medal; rank 7, for example, just shows "7".
            if (rank <= 3) {
                setMedal(rank)
            }
        }

        loadingBar(false)
    }

    /**
     * Hides the numeric rank and shows the medal image in its place; callers only pass 1 to 3, and
     * other values would show the medal view without setting a new image.
     */
    private fun setMedal(rank: Int) {
        findViewById<TextView>(R.id.txtCurrentRank).apply {
            visibility = View.INVISIBLE
        }
        findViewById<ImageView>(R.id.imgMedal).apply {
            visibility = View.VISIBLE
        }
        when (rank) {
            1 -> { findViewById<ImageView>(R.id.imgMedal).setImageResource(R.drawable.rank_one) }
            2 -> { findViewById<ImageView>(R.id.imgMedal).setImageResource(R.drawable.rank_two) }
            3 -> { findViewById<ImageView>(R.id.imgMedal).setImageResource(R.drawable.rank_three) }
        }
    }

    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its layout space while the spinner
     * shows.
     */
    private fun loadingBar(show: Boolean) {
        if (show) {
            findViewById<RecyclerView>(R.id.list_rank).apply {
                visibility = View.INVISIBLE
            }
            findViewById<ProgressBar>(R.id.pbLoading).apply {
                visibility = View.VISIBLE
            }
        } else {
            findViewById<RecyclerView>(R.id.list_rank).apply {
                visibility = View.VISIBLE
            }
            findViewById<ProgressBar>(R.id.pbLoading).apply {
                visibility = View.GONE
            }
        }
    }

    // Horizontal swipe on the list switches between classic and tournament
    private fun initSwipeGesture() {
        // Captured by the touch lambda, so the down position persists between the DOWN and UP
        // events of one gesture.
        var downX = 0f
        var upX = 0f
        findViewById<RecyclerView>(R.id.list_rank).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    // Returning false leaves the event to the RecyclerView, so normal scrolling
                    // still works alongside the swipe check.
                    false
                }
                MotionEvent.ACTION_UP -> {
                    upX = event.x

                    // A swipe needs more than 300 pixels of horizontal travel. For example, down
                    // at 100 and up at 500 gives 400, and since upX is greater this moves to the
                    // classic tab. Down at 500 and up at 100 moves to the tournament tab.
                    if (Math.abs(upX - downX) > 300) {
                        if (upX > downX) {
                            // The enabled check skips the request when the target tab is already
                            // the one shown.
                            if (findViewById<Button>(R.id.btnClassic).isEnabled)
                                loadView(GameMode.CLASSIC.value)
                        } else {
                            if (findViewById<Button>(R.id.btnTournament).isEnabled)
                                loadView(GameMode.TOURNAMENT.value)
                        }
                    }
                    false
                }
                else -> false
            }
        }
    }
}
