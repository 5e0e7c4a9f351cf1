/*
 * Shows a popup listing the rewards won in a mini game, or a failure message when nothing was won.
 * The rewards travel as JSON in the fragment arguments and are parsed lazily once the view is
 * built. onAttach binds the host as a Listener, and onCreateView inflates the layout, fills the
 * reward rows and wires the OK button. Pressing OK closes the dialog and then notifies the host.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Enums.RewardType
import com.branenex.penaltystrike.ApiGateway.Models.RewardTypeModel
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R

class MiniGameRewardFragment() : DialogFragment() {
    /**
     * The rewards go into the arguments and the context is the one the popup is attached to, so
     * the fragment manager can re-create it through the no-argument constructor.
     */
    constructor(rewards: List<RewardTypeModel>, currentContext: Context) : this() {
        arguments = Bundle().apply { putString("rewards", Gson().toJson(rewards)) }
    }

    /**
     * Parsed on first use in setupReward; requireArguments throws if the fragment was built
     * without the rewards constructor.
     */
    private val rewards by lazy { Gson().fromJson(requireArguments().getString("rewards"), Array<RewardTypeModel>::class.java).asList() }
    private val currentContext: Context get() = requireContext()

    private lateinit var listener: Listener

    private lateinit var btnOk : Button
    private lateinit var lytRewardList : LinearLayout
    private lateinit var lblReward : TextView



    interface Listener{
        fun onOKClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement Listener, or this cast throws ClassCastException on
        // attach.
        listener = context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popupDialog)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val view = inflater.inflate(R.layout.fragment_minigame_reward, container, false)

        lytRewardList = view.findViewById(R.id.lytRewardList)
        lblReward = view.findViewById(R.id.lblReward)
        btnOk = view.findViewById(R.id.btnOk)
        // The dialog is dismissed before the host is told, so the host's handler runs after the
        // close has been requested.
        setSafeOnClickListener(btnOk) {

            dismiss()
            listener.onOKClicked()
        }

        setupReward()

        return view
    }

    private fun setupReward() {

        // A single reward with zero amount means the mini game was lost
        if((rewards.size == 1) && (rewards[0].amount == 0))
        {
            lblReward.text = context!!.getString(R.string.miniGameRewardFail)
        }
        else
        {
            // For example, [{amount 0}, {amount 5}] fails the single-reward test above, so both
            // entries get a row here.
            rewards.forEach { model ->
                val inflater = currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.item_minigame_reward, null)
                val imgReward =  view.findViewById<ImageView>(R.id.imgReward)
                val txtReward =  view.findViewById<TextView>(R.id.txtReward)
                // TICKET gets the ticket icon, either multiplier type gets the multiplier icon,
                // and every other type falls back to the coin icon.
                imgReward.setImageResource(when
                {
                    (model.type == RewardType.TICKET.value) -> R.drawable.single_ticket
                    ((model.type == RewardType.MULTIPLIER30.value || model.type == RewardType.MULTIPLIER60.value)) -> R.drawable.icon_multiplier
                    else -> R.drawable.coin_reward
                })
                // An amount of 3 shows as "x3".
                txtReward.text = "x${model.amount}"
                lytRewardList.addView(view)
            }

            // The list is made visible only in this branch, after every row has been added.
            lytRewardList.visibility = View.VISIBLE
        }


    }


    private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
        view.setOnClickListener(LobbyActivity.SafeClickListener { onSafeClick(it) })
    }

}
