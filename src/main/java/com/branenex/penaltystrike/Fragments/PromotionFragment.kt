/*
 * Shows the lobby's promotion dialog, which has two tabs: one for entering or sharing a referral
 * code and one for redeeming a coupon. onCreateView binds the views and wires every button through
 * a throttled click listener. It then selects the referral tab and fills the referral field,
 * either from shared preferences or from the Play install referrer. Each submit sends the typed
 * code and the username through Api. On success the balances in State.inventoryModel and the flags
 * on UserModel are updated, then the top bar is refreshed. currentContext and topBarFragment are
 * assigned at the start of onCreateView, and api and prefs depend on them, so neither may be
 * touched before the view is created.
 */
package com.branenex.penaltystrike.Fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.BadRequestErrorModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R

import org.json.JSONObject

/**
 * The dialog keeps no state between openings; each time the view is created it reads its values
 * again from UserModel, the shared preferences or the install referrer.
 */
class PromotionFragment() : DialogFragment() {
    /**
     * The context and the top bar are those of the lobby the view is created in, so the fragment
     * manager can re-create the dialog through the no-argument constructor. They are kept in
     * fields for the answers that arrive after the dialog is closed.
     */
    constructor(currentContext: Context, topBarFragment: TopBarFragment) : this()

    lateinit var currentContext: Context
    lateinit var topBarFragment: TopBarFragment
    /**
     * The client is built on first use with whatever currentContext holds at that moment; reading
     * it before onCreateView has assigned currentContext throws, as with any unset lateinit.
     */
    val api by lazy { Api(currentContext) }
    private lateinit var edtReferral: EditText
    private lateinit var lytReferral: ConstraintLayout
    private lateinit var lytCoupon: ConstraintLayout
    private lateinit var btnHelp: ImageButton
    private lateinit var btnCoupon: Button
    private lateinit var btnReferral: Button
    private lateinit var referrerClient: InstallReferrerClient
    private lateinit var webviewPopup: WebViewFragment
    /**
     * This is a getter, so the preferences are looked up again on every access rather than cached.
     */
    private val prefs: SharedPreferences get() = currentContext.getSharedPreferences(currentContext.getString(R.string.pref_key), Context.MODE_PRIVATE)
    /**
     * Holds the code from preferences or from the utm_content parameter of the install referrer;
     * it stays "" when neither gives a value.
     */
    private var referralCode: String? = ""
    /**
     * Compared for exact equality with the Message field of a failed redeem response, so any
     * change in wording on the server side sends users to the generic failure text.
     */
    val redeemErrorMessage = "Promotion code has been redeemed."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME removes the platform dialog frame, so the layout and the popupDialog
        // theme supply the whole look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        currentContext = requireContext()
        // The dialog must be hosted by a LobbyActivity; the cast throws for any other host.
        topBarFragment = (requireActivity() as LobbyActivity).topBarFragment
        val view = inflater.inflate(R.layout.fragment_promotion, container, false)
        val inputManager: InputMethodManager =
            currentContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val btnClose: ImageButton = view!!.findViewById(R.id.btnClose)
        val lytReferralC: ConstraintLayout = view!!.findViewById(R.id.lytReferral_C)
        val btnReferralShare: Button = view!!.findViewById(R.id.btnReferralShare)
        val btnCopy: ImageButton = view!!.findViewById(R.id.btnCopy)
        val btnSubmitReferral: Button = view!!.findViewById(R.id.btnSubmitReferral)
        val btnSubmitCoupon: Button = view!!.findViewById(R.id.btnSubmitCoupon)
        val edtCoupon: EditText = view!!.findViewById(R.id.edtCoupon)
        val txtUsername: TextView = view!!.findViewById(R.id.txtUsername)
        txtUsername.text = UserModel.username

        btnHelp = view!!.findViewById(R.id.btnHelp)
        btnReferral = view!!.findViewById(R.id.btnReferral)
        btnCoupon = view!!.findViewById(R.id.btnCoupon)

        // Each call builds its own SafeClickListener, so the one-second throttle applies per
        // button and not across buttons.
        setSafeOnClickListener(btnReferral, {
            loadView(1)
        })
        setSafeOnClickListener(btnCoupon, {
            loadView(2)
        })

        lytReferral = view!!.findViewById(R.id.lytReferral)
        lytCoupon = view!!.findViewById(R.id.lytCoupon)

        edtReferral = view!!.findViewById(R.id.edtReferral)


        setSafeOnClickListener(btnClose, {
            dismissAllowingStateLoss()
        })

        // Users who are not eligible never see the referral entry block; sharing and copying stay
        // available.
        if (!UserModel.isEligibleForReferral) {
            lytReferralC.visibility = View.GONE
        }

        // loadView reads btnReferral, btnCoupon, lytReferral and lytCoupon, so it can only run
        // once all four have been assigned above.
        loadView(1)
        setSafeOnClickListener(btnHelp, {
            // Handle help button click
            showHelp()
        })

        setSafeOnClickListener(btnCopy, {
            // Puts the plain username on the clipboard under the label "username" so it can be
            // pasted elsewhere.
            val clipboard = currentContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("username", UserModel.username)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(currentContext, getString(R.string.copyUsername), Toast.LENGTH_LONG).show()
        })

        setSafeOnClickListener(btnReferralShare, {
            // An ACTION_SEND text/plain intent wrapped in a chooser lets the user pick any app
            // that can share text; the message embeds the username and UserModel.referralUrl.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.referralSubject))
                putExtra(Intent.EXTRA_TEXT, getString(R.string.referralText, UserModel.username, UserModel.referralUrl))
            }

            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.referralTitle))
            startActivity(shareIntent)
        })

        setSafeOnClickListener(btnSubmitReferral, {
            // Handle submit referral button click
            if (UserModel.isLoggedIn) {
                // The keyboard is closed through the dialog root's window token before the request
                // starts, so the result alert is not hidden behind it.
                inputManager.hideSoftInputFromWindow(view.windowToken, 0);

                api.addUserReferral(edtReferral.text.toString(), UserModel.username).getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        UIHelper.showAlertDialog(
                            currentContext,
                            currentContext.getString(R.string.popUpReferralSuccess),
                            DialogType.OK
                        )
                        // The success alert is shown first; getDouble throws a JSONException when
                        // "classic" or "tournament" is missing from the response.
                        State.inventoryModel.classicCoin = response.getDouble("classic")
                        State.inventoryModel.tournamentCoin = response.getDouble("tournament")
                        // Clearing the flag and hiding the block stop a second referral in this
                        // dialog, and the flag also hides the block the next time the dialog
                        // opens.
                        UserModel.isEligibleForReferral = false
                        lytReferralC.visibility = View.GONE
                        topBarFragment.updateTopBar()
                    }

                    override fun onError(anError: ANError?) {
                        UIHelper.showAlertDialog(
                            currentContext,
                            currentContext.getString(R.string.popUpReferralFail),
                            DialogType.OK
                        )
                    }


                })
            } else {
                UIHelper.showAlertDialog(
                    currentContext,
                    currentContext.getString(R.string.popUpEnterReferralShouldLogin),
                    DialogType.OK
                )
            }
        })

        setSafeOnClickListener(btnSubmitCoupon, {
            // Handle submit coupon button click
            if (UserModel.isLoggedIn) {
                inputManager.hideSoftInputFromWindow(view.windowToken, 0);

                api.redeemCode(edtCoupon.text.toString(), UserModel.username).getAsJSONObject(
                    object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            UIHelper.showAlertDialog(
                                currentContext,
                                currentContext.getString(R.string.popUpCouponSuccess),
                                DialogType.OK
                            )
                            // Unlike the referral response, the coins are nested under "balance"
                            // while "ticket" is read from the top level.
                            State.inventoryModel.classicCoin =
                                response.getJSONObject("balance").getDouble("classic")
                            State.inventoryModel.tournamentCoin =
                                response.getJSONObject("balance").getDouble("tournament")
                            State.inventoryModel.ticket =
                                response.getDouble("ticket")
                            // Only the coupon field is cleared on success; a failed attempt leaves
                            // the text so it can be corrected.
                            edtCoupon.setText("")
                            topBarFragment.updateTopBar()
                        }

                        override fun onError(anError: ANError?) {
                            // The "already redeemed" text is shown only when the server message
                            // equals redeemErrorMessage exactly. Every other error, including a
                            // null error or a body that is not JSON, gets the generic failure text.
                            val error: BadRequestErrorModel? = try {
                                Gson().fromJson(anError?.errorBody.toString(), BadRequestErrorModel::class.java)
                            } catch (e: JsonParseException) {
                                null
                            }

                            if (error?.Message == redeemErrorMessage){
                                UIHelper.showAlertDialog(
                                    currentContext,
                                    currentContext.getString(R.string.popUpCouponFailRedeemed),
                                    DialogType.OK
                                )
                            } else {
                                UIHelper.showAlertDialog(
                                    currentContext,
                                    currentContext.getString(R.string.popUpCouponFail),
                                    DialogType.OK
                                )
                            }
                        }

                    })
            } else {
                UIHelper.showAlertDialog(
                    currentContext,
                    currentContext.getString(R.string.popUpEnterCouponShouldLogin),
                    DialogType.OK
                )
            }
        })

        // A missing key yields null, and both null and "" fall through to the install-referrer
        // lookup.
        val savedReferralCode = prefs.getString("referralCode", null)
        if (savedReferralCode.isNullOrEmpty()) {
            getInstallReferrer()
        } else {
            referralCode = savedReferralCode
            edtReferral.setText(referralCode)
        }

        return view
    }

    /**
     * Index 1 selects the referral tab and 2 the coupon tab; any other value changes nothing. The
     * selected tab's button is disabled so tapping it again does nothing.
     */
    private fun loadView(index: Int) {
        when (index) {
            1 -> {
                // referral selected
                btnReferral.setBackgroundResource(R.drawable.leaderboard_classic_highlight)
                btnCoupon.setBackgroundResource(R.drawable.leaderboard_tournament)
                btnReferral.isEnabled = false
                btnCoupon.isEnabled = true
                lytReferral.visibility = View.VISIBLE
                lytCoupon.visibility = View.GONE
            }

            2 -> {
                // promotion selected
                btnReferral.setBackgroundResource(R.drawable.leaderboard_classic)
                btnCoupon.setBackgroundResource(R.drawable.leaderboard_tournament_highlight)
                btnReferral.isEnabled = true
                btnCoupon.isEnabled = false
                lytReferral.visibility = View.GONE
                lytCoupon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Connects to the Play install referrer service and, once it answers, writes the campaign code
     * into the referral field.
     */
    private fun getInstallReferrer() {
        referrerClient = InstallReferrerClient.newBuilder(currentContext).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    // Only an OK answer reads the referrer; every other response code just ends
                    // the connection and leaves the field as it was.
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response: ReferrerDetails = referrerClient.installReferrer
                        val referrerUrl: String = response.installReferrer
                        // The raw referrer is a bare query string, so a prefix is added to let Uri
                        // parse it; for example "utm_source=a&utm_content=XYZ" gives referralCode
                        // "XYZ", and it gives null when utm_content is absent.
                        val referrerUrlFormated = "http://referrer.example/?$referrerUrl"

                        // Parse the referrer URL to extract the utm_content parameter
                        referralCode = Uri.parse(referrerUrlFormated).getQueryParameter("utm_content")
                        edtReferral.setText(referralCode)
                    }
                }
                // The answer is in, so the connection to the referrer service is ended.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    private fun showHelp() {
        webviewPopup = WebViewFragment(currentContext, getString(R.string.referralHelpURL))
        // Shows the help page URL from resources in a separate WebViewFragment dialog tagged
        // "webview_rules".
        webviewPopup.show(fragmentManager, "webview_rules")
    }

    /**
     * Every button in this dialog is wired through this method, so double taps cannot send
     * duplicate requests or open two share choosers.
     */
    private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
        view.setOnClickListener(
            SafeClickListener(
                onSafeClick = onSafeClick
            )
        )
    }

    /**
     * Drops any click that arrives less than defaultInterval milliseconds after the last accepted
     * one on the same listener.
     */
    class SafeClickListener(
        private var defaultInterval: Int = 1000,
        private val onSafeClick: (View) -> Unit
    ) : View.OnClickListener {

        /**
         * Starts at 0, so the first click is accepted unless the device booted less than
         * defaultInterval ago.
         */
        private var lastTimeClicked: Long = 0

        override fun onClick(v: View) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. For
            // example, an accepted click at 5000 ms means a click at 5600 ms is dropped, while one
            // at 6000 ms passes, since 1000 is not below 1000.
            if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                return
            }
            lastTimeClicked = SystemClock.elapsedRealtime()

            onSafeClick(v)
        }
    }
}
