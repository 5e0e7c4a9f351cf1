/*
 * Shows the player's inventory counts from State.inventoryModel as rounded whole numbers and wires
 * the bar's buttons to the task reward screen, a shop toast, a rules web page popup and a
 * multiplier popup. onAttach picks the host activity as the listener, onCreateView binds the views
 * and builds both popups, and each onResume sets which items are visible for the host before
 * refreshing the counts and the reward icon. In a GameActivity the mode passed to newInstance
 * decides which currency is shown.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.GameActivity
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.TaskRewardActivity
import kotlin.math.roundToInt

class TopBarFragment : Fragment() {
    private var listener: Listener? = null
    private lateinit var multiplierPopup: MultiplierFragment
    private lateinit var webviewPopup: WebViewFragment
    private lateinit var txtCoin: TextView
    private lateinit var txtTournamentCoin: TextView
    private lateinit var txtTicket: TextView
    private lateinit var txtLuckyDraw: TextView
    private lateinit var btnMultiplier: ImageButton
    private lateinit var lytTopBar: ConstraintLayout
    /**
     * Compared only against GameMode.CLASSIC.value, so any other value, including the default -1,
     * takes the tournament branch of updateGameMode.
     */
    private var gameMode: Int = -1
    lateinit var btnReward: ImageButton
        private set
    private lateinit var btnRules: ImageButton
    lateinit var btnShop: ImageButton
        private set
    
    lateinit var lytLuckyDraw: ConstraintLayout
    lateinit var lytCoin: ConstraintLayout
    lateinit var lytTicket: ConstraintLayout

    companion object {
        /**
         * The mode goes into the arguments rather than a field, so a fragment re-created by the
         * system reads the same value back in onCreateView.
         */
        fun newInstance(gameMode: Int = -1): TopBarFragment {
            val fragment = TopBarFragment()
            val args = Bundle()
            args.putInt("gameMode", gameMode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_top_bar, container, false)
        // -1 comes only when there are no arguments; arguments without the key make getInt return
        // 0.
        gameMode = arguments?.getInt("gameMode") ?: -1

        txtCoin = view.findViewById(R.id.txtCoin)
        txtTournamentCoin = view.findViewById(R.id.txtTournamentCoin)
        txtTicket = view.findViewById(R.id.txtTicket)
        txtLuckyDraw = view.findViewById(R.id.txtLuckyDraw)
        btnReward = view.findViewById(R.id.btnReward)
        btnRules = view.findViewById(R.id.btnRules)
        btnMultiplier = view.findViewById(R.id.btnMultiplier)
        btnShop = view.findViewById(R.id.btnShop)
        lytTopBar = view.findViewById<ConstraintLayout>(R.id.lytTopBar)
        lytLuckyDraw = view.findViewById(R.id.lytLuckyDraw)
        lytCoin = view.findViewById(R.id.lytCoin)
        lytTicket = view.findViewById(R.id.lytTicket)


        // The popup is handed this fragment, through which multiplierChange can reach the host
        // listener.
        multiplierPopup = MultiplierFragment(activity!!, this)
        multiplierPopup.setCancelable(true)
        multiplierPopup.retainInstance = true

        webviewPopup = WebViewFragment(activity!!, "file:///android_asset/rules/index.html")

        setSafeOnClickListener(btnReward) {
            val intent = Intent(activity!!, TaskRewardActivity::class.java)
            startActivity(intent)
        }
        setSafeOnClickListener(btnShop) {
            listener?.onBtnShopClick()
            // The listener is notified first, then the shop-closed message is shown regardless of
            // what the host does.
            Toast.makeText(context, getString(R.string.shopClosed), Toast.LENGTH_LONG).show()
        }
        setSafeOnClickListener(btnRules) {
            webviewPopup.show(fragmentManager, "webview_rules")
        }
        setSafeOnClickListener(btnMultiplier) {
            multiplierPopup.show(fragmentManager, "fragment_multiplier")
        }

        return view
    }

    /**
     * Both methods have empty default bodies, so a host overrides only the callbacks it needs.
     */
    interface Listener {
        fun onBtnShopClick() {}
        fun onMultiplierChange() {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assigning these activities to a Listener? compiles only because they implement Listener;
        // any other host leaves listener null and callbacks are silently dropped.
        listener = when (context) {
            is LobbyActivity -> context
            is GameActivity -> context
            else -> null
        }
    }

    /**
     * Runs on every resume, so counts and the reward icon refresh after returning from
     * TaskRewardActivity.
     */
    override fun onResume() {
        super.onResume()

        if (activity is LobbyActivity) {
            btnReward.visibility = View.VISIBLE
            btnShop.visibility = View.VISIBLE
        } else if (activity is GameActivity) {
            updateGameMode()
        }
        updateTopBar()
    }

    /**
     * Public so a host can refresh after inventory changes; roundToInt rounds halves up, so 2.4
     * shows as 2 and 2.5 as 3.
     */
    fun updateTopBar() {
        txtCoin.text = State.inventoryModel.classicCoin.roundToInt().toString()
        txtTournamentCoin.text = State.inventoryModel.tournamentCoin.roundToInt().toString()
        txtTicket.text = State.inventoryModel.ticket.roundToInt().toString()
        txtLuckyDraw.text = State.inventoryModel.luckyDraw.roundToInt().toString()
        updateRewardResource()
    }

    fun multiplierChange() {
        listener?.onMultiplierChange()
    }

    // In game, show only the currency of the current mode and widen it to 120dp
    private fun updateGameMode() {
        lytTicket.visibility = View.GONE
        btnRules.visibility = View.VISIBLE
        if (gameMode == GameMode.CLASSIC.value) {
            view!!.findViewById<ConstraintLayout>(R.id.lytTournamentCoin).visibility = View.GONE
            // dp to pixels, truncated by toInt: density 1.5 gives 180 px, density 2.625 gives 315
            // px.
            lytCoin.layoutParams.width = (120 * activity!!.resources.displayMetrics.density).toInt()
        } else {
            // Tournament mode hides the classic coin and shows the lucky draw count and the
            // multiplier button instead.
            lytCoin.visibility = View.GONE
            lytLuckyDraw.visibility = View.VISIBLE
            btnMultiplier.visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.lytTournamentCoin).let {
                it.layoutParams.width = (120 * activity!!.resources.displayMetrics.density).toInt()
            }
        }
    }

    private fun updateRewardResource() {
        // The lit icon appears whenever State reports a claimable task reward, so updateTopBar
        // must run after that flag changes.
        btnReward.setImageResource(if(State.hasClaimableTaskReward) R.drawable.btn_reward_on else R.drawable.btn_reward)
    }

    private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
        view.setOnClickListener(LobbyActivity.SafeClickListener { v -> onSafeClick(v) })
    }
}
