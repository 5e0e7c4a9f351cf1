/*
 * Shows transaction history for one game mode at a time, classic or tournament, in a frameless
 * popup. onCreateView binds the views, wires the close button, both mode buttons and a horizontal
 * swipe on the list, caps the list area by screen height, and loads the classic list. loadView
 * shows the spinner, sends the request, turns the JSON array into TransactionHistoryModel items
 * with Gson, and then fills either the list or the empty-state text. It ends by calling
 * updateButton, and the swipe handler reads which button is enabled to decide whether a swipe
 * should switch modes.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.Adapters.TransactionHistoryListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Models.TransactionHistoryModel
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.R

import org.json.JSONArray

/**
 * Api is built from the context the dialog is attached to when the first list loads. The
 * no-argument constructor lets the fragment manager re-create the dialog.
 */
class TransactionHistoryFragment(): DialogFragment() {
    constructor(context: Context) : this()

    private lateinit var listTransaction: RecyclerView
    private lateinit var btnClassic: Button
    private lateinit var btnTournament: Button
    private lateinit var lytTitle: ConstraintLayout
    private lateinit var lytButton: ConstraintLayout
    private lateinit var lytListContainer: ConstraintLayout
    private lateinit var pbLoading: ProgressBar
    private lateinit var noData: TextView

    /**
     * Holds only the latest history request; each loadView call cancels the one before it and
     * replaces it, so dismissing cancels the one still pending.
     */
    private lateinit var request: ANRequest<*>

    private val api by lazy { Api(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setStyle(STYLE_NO_FRAME, R.style.popupDialog)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_transaction_history, container, false)

        btnClassic = view.findViewById(R.id.btnClassic)
        btnTournament = view.findViewById(R.id.btnTournament)
        noData = view.findViewById(R.id.noData)
        listTransaction = view.findViewById(R.id.listTransaction)
        pbLoading = view.findViewById(R.id.pbLoading)
        lytTitle = view.findViewById(R.id.lytTitle)
        lytButton = view.findViewById(R.id.lytButton)

        val btnClose = view.findViewById<ImageButton>(R.id.btnClose)

        btnClose.setOnClickListener (object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Dismissing this way still works after the state is saved, and it leads to
                // onDismiss, which cancels the pending request.
                dismissAllowingStateLoss()
            }
        })

        btnClassic.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                loadView(GameMode.CLASSIC.value)
            }
        })

        btnTournament.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                loadView(GameMode.TOURNAMENT.value)
            }
        })

        val metrics: DisplayMetrics = DisplayMetrics()
        // The height comes from the activity's default display, in pixels.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels

        lytListContainer = view.findViewById(R.id.lytListContainer)
        // For example, a screen 2000 px high gives a maxHeight of 1200 px, which loadView later
        // uses to size the list.
        lytListContainer.maxHeight = (height * 0.6).toInt()

        // Opens on the classic mode.
        loadView(GameMode.CLASSIC.value)

        initSwipeGesture()

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Cancels the history request held in request.
        request.cancel(true)
    }

    /**
     * The mode is a GameMode value; it is passed to the request, the adapter and updateButton.
     */
    private fun loadView(mode: Int) {
        showLoading()

        // The isInitialized check is needed because reading a lateinit property before its first
        // assignment throws. Cancelling the earlier request leaves only the latest mode's request
        // active.
        if (::request.isInitialized) request.cancel(true)
        request = api.getTransactionHistoryByMode(mode)

        request.getAsJSONArray(object: JSONArrayRequestListener{
            override fun onResponse(response: JSONArray?) {
                //Create json deserializer
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()

                //Convert json to array
                val results = gson.fromJson(response.toString(), Array<TransactionHistoryModel>::class.java).asList()

                if(results.isNotEmpty()) {
                    noData.visibility = View.GONE
                    listTransaction.visibility = View.VISIBLE

                    // The list gets a new layout manager and adapter on each load. Its height is
                    // maxHeight minus the title and button heights minus 102 dp in pixels. For
                    // example, 1200 - 150 - 200 - 204 (density 2.0) gives 646 px.
                    with(listTransaction) {
                        layoutManager = LinearLayoutManager(context)
                        adapter = TransactionHistoryListAdapter(results, mode)

                        //Set the recycler view height to the maximum available
                        layoutParams.height = lytListContainer.maxHeight -
                                lytTitle.height -
                                lytButton.height - (102f * activity!!.resources.displayMetrics.density).toInt()
                    }
                }
                else {
                    noData.visibility = View.VISIBLE
                    listTransaction.visibility = View.GONE
                }

                // The spinner is hidden only after the list or the empty text has been set
                // visible.
                showLoading(false)

                // The buttons are updated only on success; on error they keep the previous mode's
                // state.
                updateButton(mode)
            }

            override fun onError(anError: ANError) {
                showLoading(false)
                // requireContext throws if the dialog is no longer attached when the error
                // arrives.
                UIHelper.showAlertDialog(requireContext(), getString(R.string.genericError), DialogType.OK)
            }
        })
    }

    /**
     * Disables the button of the mode on screen, so tapping it does not reload the same list, and
     * gives it the highlight drawable. A value matching neither mode leaves both buttons
     * unchanged.
     */
    private fun updateButton(mode: Int) {
        when(mode) {
            GameMode.CLASSIC.value -> {
                btnClassic.setBackgroundResource(R.drawable.leaderboard_classic_highlight)
                btnTournament.setBackgroundResource(R.drawable.leaderboard_tournament)

                btnClassic.isEnabled = false
                btnTournament.isEnabled = true
            }
            GameMode.TOURNAMENT.value -> {
                btnClassic.setBackgroundResource(R.drawable.leaderboard_classic)
                btnTournament.setBackgroundResource(R.drawable.leaderboard_tournament_highlight)

                btnClassic.isEnabled = true
                btnTournament.isEnabled = false
            }
        }
    }

    /**
     * downX is kept across events by the closure. ACTION_DOWN records it, and ACTION_UP compares
     * it with upX. For example, down at 500 and up at 900 is 400 px, more than 300, moving
     * rightward, so the classic list loads if its button is enabled.
     */
    private fun initSwipeGesture() {
        var downX: Float = 0.0f
        var upX: Float

        listTransaction.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {


                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                    }
                    MotionEvent.ACTION_UP -> {
                        upX = event.x
                        if (Math.abs(upX - downX) > 300) {
                            // LEFT TO RIGHT swipe
                            if (upX > downX) {
                                if(btnClassic.isEnabled) {
                                    loadView(GameMode.CLASSIC.value)
                                }
                            } else { // RIGHT TO LEFT swipe
                                if(btnTournament.isEnabled) {
                                    loadView(GameMode.TOURNAMENT.value)
                                }
                            }
                        }
                    }
                }

                // Returning false lets the RecyclerView still handle the touch, so scrolling keeps
                // working.
                return false
            }
        })
    }

    /**
     * Calling with no argument shows the spinner and hides both content views. Passing false only
     * hides the spinner, so the caller must first make the list or the empty text visible.
     */
    private fun showLoading(isLoading: Boolean = true) {
        if(isLoading) {
            listTransaction.visibility = View.GONE
            noData.visibility = View.GONE
            pbLoading.visibility = View.VISIBLE
        }
        else
            pbLoading.visibility = View.GONE
    }
}
