/*
 * Shows the player's task rewards on a full-screen, portrait-only screen. onCreate inflates the
 * layout, places TopBarFragment, wires the back button, and then asks the Api for task rewards for
 * the current username and the locale's language. The response is reshaped into a JSON array of
 * TaskRewardModel-shaped objects, parsed with Gson and handed to TaskRewardListAdapter together
 * with the task RecyclerView and the top bar fragment. A failed request shows a toast and closes
 * the screen, and destroying the screen refreshes the top bar.
 */
package com.branenex.penaltystrike

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.Adapters.TaskRewardListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.TaskRewardModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.LocaleHelper
import org.json.JSONArray
import org.json.JSONObject

class TaskRewardActivity : AppCompatActivity() {
    private lateinit var localeHelper: LocaleHelper
    private lateinit var prefs: SharedPreferences
    private lateinit var topBarFragment: TopBarFragment
    /**
     * Built with this activity during construction, before onCreate runs.
     */
    private val api = Api(this)
    /**
     * Gathers one entry per top-level key of the response before Gson parses them.
     */
    private var taskRewardsJson = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_task_reward)

        prefs = getSharedPreferences(
            getString(R.string.pref_key), Context.MODE_PRIVATE
        )
        localeHelper = LocaleHelper(this)
        topBarFragment = TopBarFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_topBar, topBarFragment).commit()

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // 全面時
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        //縦向き固定
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val username = UserModel.username
        val language = localeHelper.locale.language
        api.getTaskReward(username, language).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                // A null response throws here; a response with no keys gives null names, so the
                // loop is skipped and only the progress bar is hidden.
                val names = response!!.names()

                for (i in 0 until (names?.length() ?: 0)) {
                    val key = names.get(i).toString()
                    // The first key holds a bare array of tasks, so it is wrapped in a new object
                    // with tasks, message and basis fields; every later key already holds an
                    // object and only gets its key added as basis.
                    if (i==0){
                        val json = JSONObject()
                        json.put("tasks", response.getJSONArray(key))
                        json.put("message", "string")
                        json.put("basis",key)

                        taskRewardsJson.put(json)
                    }else{
                        response.getJSONObject(key).put("basis", key)
                        taskRewardsJson.put(response.getJSONObject(key))
                    }


                    // taskRewardsJson keeps every entry added so far, so each pass parses the whole
                    // accumulated array and rebuilds the list from it.
                    val taskRewards = Gson().fromJson(taskRewardsJson.toString(), Array<TaskRewardModel>::class.java)
                    val list: MutableList<TaskRewardModel> = taskRewards.toMutableList()

                    val listButton = findViewById<RecyclerView>(R.id.listButton)
                    // The layout manager and adapter are replaced on every pass, so the list on
                    // screen ends up built from all keys once the loop finishes.
                    listButton.layoutManager = LinearLayoutManager(listButton.context)
                    val listTask = findViewById<RecyclerView>(R.id.listTask)
                    listButton.adapter = TaskRewardListAdapter(list, listTask, topBarFragment)
                }

                val pBar = findViewById<ProgressBar>(R.id.progressBar)
                pBar.visibility = ProgressBar.GONE
            }

            override fun onError(anError: ANError) {
                Toast.makeText(this@TaskRewardActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
                finish()
            }
        }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks the top bar fragment to refresh itself as this screen is destroyed.
        topBarFragment.updateTopBar()
    }
}
