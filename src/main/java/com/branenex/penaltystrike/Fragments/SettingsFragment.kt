/*
 * Runs the lobby's settings dialog, where the player turns music and sound effects on or off,
 * picks one of two languages, opens the transaction history, copies the username and opens the
 * privacy policy. When the view is created, the current choices are read from the app's private
 * SharedPreferences and the matching buttons are highlighted. Music and effect clicks change the
 * highlights and pass the new state to the lobby's SoundHelper, which stores it. A language change
 * is confirmed in an alert, saved under "language", and the app is then relaunched so the new
 * locale takes effect.
 */
package com.branenex.penaltystrike.Fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.SettingsStatusType
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Helpers.LocaleHelper
import com.branenex.penaltystrike.Helpers.SoundHelper
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R

class SettingsFragment() : DialogFragment() {
    /**
     * The fragment manager re-creates this dialog through the no-argument constructor, so the
     * context and the music are those of the lobby it is attached to.
     */
    constructor(currentContext: Context, soundHelper: SoundHelper) : this()

    /**
     * These getters are looked up again on each access and only work while the fragment is
     * attached, since requireContext and requireActivity throw otherwise.
     */
    private val currentContext: Context get() = requireContext()
    /**
     * The cast fails unless the host activity is a LobbyActivity.
     */
    private val soundHelper: SoundHelper get() = (requireActivity() as LobbyActivity).musicBG
    /**
     * The preferences file name comes from a string resource, so it must match the one SoundHelper
     * and LocaleHelper use for the same keys to be shared.
     */
    private val prefs: SharedPreferences get() = currentContext.getSharedPreferences(currentContext.getString(R.string.pref_key), Context.MODE_PRIVATE)

    private lateinit var btnSettings: ImageButton
    private lateinit var btnOnMusic: Button
    private lateinit var btnOffMusic: Button
    private lateinit var btnOnSfx: Button
    private lateinit var btnOffSfx: Button
    private lateinit var btnIdLanguage: Button
    private lateinit var btnEnLanguage: Button
    private lateinit var btnTransactionHistory: Button
    private lateinit var btnCopy: ImageButton
    private lateinit var localeHelper: LocaleHelper
    private lateinit var transactionHistoryPopup : TransactionHistoryFragment
    private lateinit var txtUsername : TextView
    private lateinit var txtEmail: TextView
    private lateinit var lblPP: TextView
    private lateinit var appVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only one history dialog is made for each settings instance, and the history button
        // reuses it.
        transactionHistoryPopup = TransactionHistoryFragment(currentContext)
        transactionHistoryPopup.retainInstance = true
        // setStyle only works if it is called before the dialog is created, which is why it runs
        // in onCreate.
        this.setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        btnSettings.isClickable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_settings, container, false)
        val btnCancel = v.findViewById<ImageButton>(R.id.btnCancelSettingsPopup)

        localeHelper = LocaleHelper(currentContext)

        // The settings button belongs to the host activity's layout, not to this dialog's view,
        // and it is kept so its clickability can be set here.
        btnSettings = (context as LobbyActivity).findViewById(R.id.btnSettings)
        btnOnMusic = v.findViewById(R.id.btnOnMusic)
        btnOffMusic = v.findViewById(R.id.btnOffMusic)
        btnOnSfx = v.findViewById(R.id.btnOnSfx)
        btnOffSfx = v.findViewById(R.id.btnOffSfx)
        btnIdLanguage = v.findViewById(R.id.btnIdLanguage)
        btnEnLanguage = v.findViewById(R.id.btnEnLanguage)
        btnTransactionHistory = v.findViewById(R.id.btnTransactionHistory)
        btnCopy = v.findViewById(R.id.btnCopy)
        txtUsername = v.findViewById(R.id.txtUsername)
        txtEmail = v.findViewById(R.id.txtEmail)
        lblPP = v.findViewById(R.id.lblPP)
        appVersion = v.findViewById(R.id.appVersion)
        appVersion.text = getString(R.string.version, "1.3.9")
        txtUsername.text = UserModel.username
        // When logged out, the email field keeps whatever visibility the layout gives it.
        if(UserModel.isLoggedIn){
            txtEmail.visibility = View.VISIBLE
            txtEmail.text = UserModel.email
        }

        btnOnMusic.setOnClickListener {
            setOnOff(SettingsStatusType.ON, btnOnMusic, btnOffMusic)
            // The highlight changes first, then the music starts looping and SoundHelper is asked
            // to store the ON state.
            soundHelper.start(isLooping = true, setSharedPreferences = true, state = SettingsStatusType.ON)
        }

        btnOffMusic.setOnClickListener {
            setOnOff(SettingsStatusType.OFF, btnOnMusic, btnOffMusic)
            soundHelper.pause(setSharedPreferences = true, state = SettingsStatusType.OFF)
        }

        btnOnSfx.setOnClickListener {
            setOnOff(SettingsStatusType.ON, btnOnSfx, btnOffSfx)
            // For sound effects only the stored preference changes, and nothing is played or
            // stopped here.
            soundHelper.setSfxPreferences(state = SettingsStatusType.ON)
        }

        btnOffSfx.setOnClickListener {
            setOnOff(SettingsStatusType.OFF, btnOnSfx, btnOffSfx)
            soundHelper.setSfxPreferences(state = SettingsStatusType.OFF)
        }

        btnIdLanguage.setOnClickListener {
            setLanguage("in")
        }

        btnEnLanguage.setOnClickListener {
            setLanguage("en")
        }

        btnTransactionHistory.setOnClickListener{
            // showNow adds the history dialog at once, using the fragment manager this dialog is
            // in.
            transactionHistoryPopup.showNow(fragmentManager,"fragment_transaction_history")
        }

        txtUsername.setOnClickListener{
            val clipboard: ClipboardManager = currentContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // This and the copy button do the same thing: put the username on the clipboard as
            // plain text labelled "username" and show a long toast.
            val clip: ClipData = ClipData.newPlainText("username", UserModel.username)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(currentContext, getString(R.string.copyUsername), Toast.LENGTH_LONG).show()
        }

        lblPP.setOnClickListener{
            // The URL comes from a string resource and is opened by whatever app handles
            // ACTION_VIEW.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyPolicyURL)))
            startActivity(browserIntent)
        }

        btnCopy.setOnClickListener{
            val clipboard: ClipboardManager = currentContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("username", UserModel.username)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(currentContext, getString(R.string.copyUsername), Toast.LENGTH_LONG).show()
        }

        btnCancel.setOnClickListener {
            // dismissAllowingStateLoss avoids the exception a normal dismiss throws after the
            // state has been saved.
            dismissAllowingStateLoss()
            this.btnSettings.isClickable = true
        }

        initButton()

        return v
    }

    private fun initButton(){
        // Both flags default to true when the key is missing, so a fresh install shows music and
        // effects as on.
        val isSfxOn = prefs.getBoolean(getString(R.string.sfxPreferences), true)
        val isMusicOn = prefs.getBoolean(getString(R.string.musicPreferences), true)
        var sfxPreferences = SettingsStatusType.ON
        var musicPreferences = SettingsStatusType.ON

        if(!isSfxOn) { sfxPreferences = SettingsStatusType.OFF }
        if(!isMusicOn) { musicPreferences = SettingsStatusType.OFF }

        setOnOff(musicPreferences, btnOnMusic, btnOffMusic)
        setOnOff(sfxPreferences, btnOnSfx, btnOffSfx)

        // If no language is stored, the current locale's language is used. Only "in" highlights
        // the second button, and any other value, "en" for example, highlights the English one.
        val lang = prefs.getString("language", localeHelper.locale.language)
        if(lang == "in") {
            setOnOff(SettingsStatusType.OFF, btnEnLanguage, btnIdLanguage)
        }else{
            setOnOff(SettingsStatusType.ON, btnEnLanguage, btnIdLanguage)
        }
    }

    /**
     * With ON, btnOn gets the highlighted drawable and btnOff the plain one, and OFF swaps them.
     * The language pair reuses this, with OFF meaning the second button is chosen.
     */
    private fun setOnOff(settingsStatusType: SettingsStatusType, btnOn: Button, btnOff: Button){
        if(settingsStatusType == SettingsStatusType.ON){
            btnOn.setBackgroundResource(R.drawable.button_on_highlight)
            btnOff.setBackgroundResource(R.drawable.button_off)
        }else{
            btnOn.setBackgroundResource(R.drawable.button_on)
            btnOff.setBackgroundResource(R.drawable.button_off_highlight)
        }
    }

    private fun setLanguage(lang: String){
        // The editor is taken now but written only in the alert's confirm callback. apply saves in
        // the background, so the value is already set in memory before the restart.
        val editor = prefs?.edit()
        val message = getString(R.string.popupChangeLanguage)
        UIHelper.showAlertDialog(currentContext, message, DialogType.YES_NO, {
            editor?.putString("language", lang)
            editor?.apply()
            restartApp()
        })
    }

    private fun restartApp() {
        // The relaunch uses the app's own launch intent. CLEAR_TOP and NEW_TASK start it as a
        // fresh task, and the current activity is finished before the new one starts, so the
        // chosen language is applied.
        val intent = activity!!.baseContext.packageManager
            .getLaunchIntentForPackage(activity!!.baseContext.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity!!.finish()
        startActivity(intent)
    }
}
