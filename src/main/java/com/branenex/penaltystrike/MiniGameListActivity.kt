/*
 * Screen that lists mini games fetched from the server, refreshing on every resume. onCreate
 * inflates the layout, installs the top bar fragment and wires the back button. onResume then
 * calls loadData, which updates the top bar, hides both content views and requests the list. The
 * response shows either an adapter-backed list or an empty-state label, while a failed request
 * shows a toast and closes the screen.
 */
package com.branenex.penaltystrike

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.Adapters.MiniGameListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.MiniGameModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import org.json.JSONArray

class MiniGameListActivity : AppCompatActivity() {

    private val api = Api(this)

    private lateinit var topBarFragment: TopBarFragment

    private lateinit var recyclerView: RecyclerView
    private lateinit var noData: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_minigame_list)

        topBarFragment = TopBarFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.topBarFragment, topBarFragment)
            .commit()

        recyclerView = findViewById(R.id.recycleView)
        noData = findViewById(R.id.noData)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        setSafeOnClickListener(btnBack) { finish() }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        topBarFragment.updateTopBar()

        // Both views stay hidden until the response arrives, so a reload never shows the previous
        // result alongside the new one.
        noData.visibility = View.GONE
        recyclerView.visibility = View.GONE

        api.getMiniGameList().getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                // An empty JSON array becomes an empty list here, which selects the noData branch.
                val miniGameList = Gson().fromJson(response.toString(), Array<MiniGameModel>::class.java).toList()

                if (miniGameList.isEmpty()) {
                    noData.visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    with(recyclerView) {
                        // The layout manager and adapter are rebuilt on every load, so each resume
                        // replaces the previous list.
                        layoutManager = LinearLayoutManager(context)
                        adapter = MiniGameListAdapter(miniGameList, this@MiniGameListActivity)
                    }
                }
            }

            override fun onError(anError: ANError) {
                Toast.makeText(this@MiniGameListActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
                // Closing on error returns the user to the previous screen instead of leaving both
                // views hidden.
                finish()
            }
        })
    }

    private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
        // Clicks reach onSafeClick only through LobbyActivity.SafeClickListener, which receives
        // the clicked view.
        view.setOnClickListener(LobbyActivity.SafeClickListener { onSafeClick(it) })
    }
}
