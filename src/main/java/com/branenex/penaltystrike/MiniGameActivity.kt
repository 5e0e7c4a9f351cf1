/*
 * Shows a lobby for one mini game, built from a MiniGameModel passed in as a JSON string extra,
 * and on Play swaps the lobby for a WebView that runs the game page. The page calls back into this
 * activity under the name "Android": gameInit pushes the reward list in, back asks before leaving,
 * and claimReward packs the round's rewards and sends them to the server. A successful claim uses
 * up a chance, updates the high score and the shared inventory, and shows a reward fragment whose
 * OK returns to the lobby. The isPlaying flag tracks which view is showing and blocks the system
 * back button during play.
 */
package com.branenex.penaltystrike

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.MiniGameModel
import com.branenex.penaltystrike.ApiGateway.Models.RewardTypeModel
import com.branenex.penaltystrike.Fragments.MiniGameRewardFragment
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.UIHelper
import org.json.JSONObject

class MiniGameActivity : AppCompatActivity(), MiniGameRewardFragment.Listener {
    val api: Api = Api(this)

    private lateinit var progressBar: ProgressBar

    // View stuffs
    private lateinit var lytLobby: ConstraintLayout
    private lateinit var webView: WebView
    private var isPlaying: Boolean = false

    private lateinit var rewardFragment: MiniGameRewardFragment


    /**
     * Filled in onCreate and changed in place after each successful claim, so the lobby's chance
     * count and high score stay current without reloading.
     */
    private lateinit var data: MiniGameModel

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_minigame_lobby)

        // Unpacking data from string
        data = Gson().fromJson(intent.getStringExtra("data"), MiniGameModel::class.java)

        webView = findViewById(R.id.webView)
        lytLobby = findViewById(R.id.lytLobby)
        progressBar = findViewById(R.id.pbMiniGame)

        // Setting up visuals
        if (data.logoUrl.isNotEmpty()) {
            Glide.with(this).load(data.logoUrl).into(findViewById<ImageView>(R.id.imgMiniGame))
        }

        findViewById<TextView>(R.id.txtHighScore).text = data.highScore.toString()

        // Back button
        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        setSafeOnClickListener(btnBack) {
            finish()
        }

        // Play button
        val imgPlay = findViewById<ImageView>(R.id.imgPlay)
        setSafeOnClickListener(imgPlay) {
            // Only a count of exactly zero blocks play.
            if (data.remainingChance == 0) {
                Toast.makeText(this@MiniGameActivity, getString(R.string.noChanceLeft), Toast.LENGTH_LONG).show()
            } else {
                isPlaying = true
                // Initialize web view
                webView.clearCache(true)
                webView.setBackgroundColor(Color.TRANSPARENT)
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.webViewClient = WebViewClient()
                webView.webChromeClient = WebChromeClient()
                // Exposes this activity's @JavascriptInterface methods to page scripts as
                // Android.gameInit, Android.back and Android.claimReward. Those calls arrive off
                // the main thread, which is why each of them uses runOnUiThread.
                webView.addJavascriptInterface(this, "Android")
                webView.loadUrl(data.url)
                lytLobby.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * While a game is showing, the press is ignored, and leaving goes through the page calling
     * back().
     */
    override fun onBackPressed() {
        if (!isPlaying) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.removeJavascriptInterface("Android")
        webView.destroy()
    }

    /**
     * Called by the reward fragment, which gets this activity as its listener.
     */
    override fun onOKClicked() {
        closeGame()
    }

    // MARK: Web View Communication
    @JavascriptInterface
    fun gameInit() {
        runOnUiThread {
            // The reward list is serialized to JSON and placed inside single quotes, so initData
            // receives it as a string.
            webView.evaluateJavascript("initData('${Gson().toJson(data.rewards)}');", null)
        }
    }

    @JavascriptInterface
    fun back() {
        runOnUiThread {
            // Yes returns to the lobby, and No tells the page to carry on through resume().
            UIHelper.showAlertDialog(this@MiniGameActivity, getString(R.string.exitMiniGameConfirmation),
                    DialogType.YES_NO, {
                closeGame()
            }) {
                webView.evaluateJavascript("resume();", null)
            }
        }
    }

    @JavascriptInterface
    fun claimReward(score: Int, rewards: String) {

        // Should receive rewards as a json array of RewardTypeModel

        val gson = Gson()
        // Expects a JSON array of RewardTypeModel objects.
        val rewardList = gson.fromJson(rewards, Array<RewardTypeModel>::class.java).toList()

        var types = ""
        var amounts = ""
        // Joins types and amounts in matching order, with ";" between entries but not after the
        // last. For example, coin×10 and gem×2 give "coin;gem" and "10;2". An empty list gives two
        // empty strings.
        rewardList.forEachIndexed { index, reward ->
            types = types + reward.type
            amounts = amounts + reward.amount.toString()
            if (index != rewardList.size - 1) {
                types = types + ";"
                amounts = amounts + ";"
            }
        }
        // Send http request to server for claiming rewards, also for a round with no reward
        claimMiniGameReward(rewardList, score, types, amounts)
    }

    private fun claimMiniGameReward(rewards: List<RewardTypeModel>, score: Int, types: String, amounts: String) {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            // The request goes out even with no rewards, so the round is still recorded.
            api.claimMiniGameReward(data.id, score, types, amounts)
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {

                            // A chance is only used up here, on success, and an error leaves the
                            // count unchanged.
                            data.remainingChance -= 1
                            // Keeps the larger score: a high score of 40 and a round of 55 give
                            // 55.
                            data.highScore = if (data.highScore < score) score else data.highScore
                            findViewById<TextView>(R.id.txtHighScore).text = data.highScore.toString()

                            // Save inventory update
                            val newInventory = Gson().fromJson(response.getJSONObject("inventory").toString(),
                                    InventoryModel::class.java)
                            // Replaces the inventory held in the shared State object with the
                            // server's copy.
                            State.inventoryModel = newInventory

                            // Showing reward fragment
                            rewardFragment = MiniGameRewardFragment(rewards, this@MiniGameActivity)
                            rewardFragment.showNow(supportFragmentManager, "fragment_minigame_reward")

                            progressBar.visibility = View.GONE

                        }

                        override fun onError(anError: ANError) {
                            Toast.makeText(this@MiniGameActivity, R.string.genericError, Toast.LENGTH_LONG).show()
                            progressBar.visibility = View.GONE
                            // On failure the player goes straight back to the lobby, without the
                            // reward fragment.
                            closeGame()
                        }
                    })
        }
    }

    /**
     * Only hides the WebView, leaving the page loaded, and the next Play clears the cache and
     * loads the URL again.
     */
    fun closeGame() {
        isPlaying = false
        lytLobby.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    /**
     * Passes the clicked view from LobbyActivity.SafeClickListener on to the given lambda.
     */
    private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
        view.setOnClickListener(LobbyActivity.SafeClickListener { onSafeClick(it) })
    }
}
