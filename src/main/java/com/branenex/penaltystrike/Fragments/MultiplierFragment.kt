/*
 * Shows a popup where the player picks multiplier items from the inventory held in State, sums
 * their duration and consumes them through the Api. onCreateView resets the selection, copies the
 * inventory multipliers and wires a list adapter whose callback adds each duration change and
 * records picked amounts on those copies. The Use button asks for confirmation, sends the picked
 * types and amounts, then replaces State from the response, refreshes the top bar and closes. The
 * popup dismisses itself whenever it is paused.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.Adapters.MultiplierListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.ActiveMultiplier
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.Multiplier
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.ShopActivity

import org.json.JSONObject

class MultiplierFragment(private val currentContext: Context, private val topBarFragment: TopBarFragment) : DialogFragment() {
    private val api = Api(this.currentContext)
    /**
     * Holds copies of the inventory multipliers, so amounts picked here do not touch
     * State.inventoryModel until the server reply replaces it.
     */
    private var multiplier = mutableListOf(Multiplier())
    /**
     * Running sum of the duration changes reported by the adapter; Use is enabled only while it is
     * nonzero.
     */
    private var totalDuration = 0
    /**
     * Prefix of the last picked item's type, up to the first underscore.
     */
    private var activeType = ""
    private lateinit var listMultiplier: RecyclerView
    private lateinit var btnUse: Button
    private lateinit var btnShop: Button
    private lateinit var lytListContainer: ConstraintLayout
    private lateinit var lytBottomContainer: ConstraintLayout
    private lateinit var txtTotalDuration: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_multiplier, container, false)
        view.findViewById<ImageButton>(R.id.imgBtnClose).setOnClickListener { dismissAllowingStateLoss() }
        listMultiplier = view.findViewById(R.id.listMultiplier)
        lytListContainer = view.findViewById(R.id.lytListContainer)
        lytBottomContainer = view.findViewById(R.id.lytBottomContainer)
        btnUse = view.findViewById(R.id.btnUse)
        // Same grey filter the callback applies at zero duration, so the button starts looking
        // inactive.
        btnUse.background.colorFilter = LightingColorFilter(Color.BLACK, Color.rgb(75, 75, 75))
        btnShop = view.findViewById(R.id.btnShop)
        txtTotalDuration = view.findViewById(R.id.txtTotalDuration)

        multiplier.clear()
        // A reopened popup starts with nothing picked, as its new list does.
        totalDuration = 0
        activeType = ""
        multiplier = State.inventoryModel.multiplier.map { it.copy() }.toMutableList()

        // Runs on every layout pass; with more than two multipliers the list takes the container's
        // max height minus the bottom bar and 102dp, e.g. 1200 - 200 - 204 = 796px at density 2.
        lytBottomContainer.viewTreeObserver.addOnGlobalLayoutListener {
            if(State.inventoryModel.multiplier.size > 2) {
                listMultiplier.layoutParams.height = lytListContainer.maxHeight - lytBottomContainer.measuredHeight - (102 * activity!!.resources.displayMetrics.density).toInt()
            }
        }

        listMultiplier.layoutManager = LinearLayoutManager(listMultiplier.context)
        // The adapter receives the original State list, while the callback writes amounts onto the
        // copies by matching description.
        listMultiplier.adapter = MultiplierListAdapter(State.inventoryModel.multiplier, listMultiplier.context)
        { duration, amount, description, type ->
            val multiplierType = type.split("_")[0]

            totalDuration += duration
            // Both branches yield multiplierType, so a type such as "speed_2" always leaves
            // "speed" here.
            activeType = if(activeType.isNotEmpty() && activeType == multiplierType) activeType else multiplierType

            if(totalDuration == 0) {
                btnUse.isEnabled = false
                btnUse.background.colorFilter = LightingColorFilter(Color.BLACK, Color.rgb(75, 75, 75))
            } else {
                btnUse.isEnabled = true
                btnUse.background.colorFilter = null
            }

            // Every copy whose description matches gets the new amount, not just the first.
            for(m in multiplier) {
                if(m.description == description) {
                    m.amount = amount
                }
            }

            updateTotalDuration()
        }

        btnUse.setOnClickListener {
            // Uses the change text only when a multiplier is already active with a type other than
            // the one picked.
            val alertText = if(State.activeMultiplier.type.isNotEmpty() && State.activeMultiplier.type != activeType) R.string.popUpChangeMultiplierConfirmation else R.string.popUpUseMultiplierConfirmation

            UIHelper.showAlertDialog(currentContext, getString(alertText), DialogType.YES_NO, {
                // Only copies with a positive amount are sent; with none picked, nothing is
                // requested and the popup stays open.
                val used = multiplier.filter { it.amount > 0 }

                if(used.isNotEmpty()) {
                    // Types and amounts are joined in the same order, e.g. "a;b" with "2;1";
                    // amounts are truncated to whole numbers.
                    val types = used.joinToString(";") { it.type }
                    val amounts = used.joinToString(";") { it.amount.toInt().toString() }

                    api.consumeItem(types, amounts).getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            val gson = GsonBuilder().setDateFormat( "yyyy-MM-dd'T'HH:mm:ss z").create()
                            // The whole inventory and active multiplier are taken from the reply
                            // rather than adjusted locally.
                            State.inventoryModel = gson.fromJson(response.getJSONObject("inventory").toString(), InventoryModel::class.java)
                            State.activeMultiplier = gson.fromJson(response.getJSONObject("activeMultiplier").toString(), ActiveMultiplier::class.java)
                            // The top bar is refreshed only after State is replaced, so it reads
                            // the new values.
                            topBarFragment.updateTopBar()
                            topBarFragment.multiplierChange()
                            dismissAllowingStateLoss()
                        }

                        override fun onError(anError: ANError) {
                            // On failure State and the picked amounts are left as they were, so
                            // the user can try again.
                            UIHelper.showAlertDialog(currentContext, getString(R.string.genericError), DialogType.OK)
                        }
                    })
                }
            })
        }

        btnShop.setOnClickListener {
            val intent = Intent(currentContext, ShopActivity::class.java)
            startActivity(intent)
        }

        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        lytListContainer = view.findViewById(R.id.lytListContainer)
        // The cap is 60% of the screen height, e.g. 1200px on a 2000px screen; the layout listener
        // above subtracts from this value.
        lytListContainer.maxHeight = (height * 0.6).toInt()

        // Shows the reset total of zero before anything is picked.
        updateTotalDuration()
        return view
    }

    private fun updateTotalDuration() {
        txtTotalDuration.text = getString(R.string.totalDuration, totalDuration)
    }

    /**
     * Opening the shop pauses the host, so this closes the popup and a later reopen starts fresh.
     */
    override fun onPause() {
        dismiss()
        super.onPause()
    }
}
