/*
 * Builds and shows the app's modal custom alert dialogs from a message string and a DialogType.
 * Both public entry points forward to showAlert with a different layout. showAlert inflates that
 * layout and labels or hides its two buttons by type. It wires each button to dismiss the dialog
 * and then run its callback, adds a ticket icon to certain messages, and starts loading the terms
 * page into any web view the layout has. The web view and progress bar are looked up as nullable,
 * so layouts without them skip the web part.
 */
package com.branenex.penaltystrike.Helpers

import android.content.Context
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.R

class UIHelper {

    companion object{

        /**
         * Uses the plain alert layout, and both callbacks default to no-ops, so an OK dialog needs
         * only a context and a message.
         */
        fun showAlertDialog(context: Context, message: String, dialogType: DialogType = DialogType.OK,onClickLeftBtn: () -> Unit = {},onClickRightBtn: () -> Unit = {}) {
            showAlert(context,message,dialogType, onClickLeftBtn, onClickRightBtn, R.layout.fragment_alert)

        }

        //Term and Condition
        fun showAlertDialogTNC(context: Context, message: String, dialogType: DialogType = DialogType.OK,onClickLeftBtn: () -> Unit = {},onClickRightBtn: () -> Unit = {}) {
            // Same flow as showAlertDialog, but its layout carries the web view that receives the
            // terms URL.
            showAlert(context, message, dialogType, onClickLeftBtn, onClickRightBtn, R.layout.fragment_tnc)
        }

        //Add ticket icon to message
        private fun addTicketIcon(context: Context, message: String, description: TextView) {

            var icon = ImageSpan(context,R.drawable.single_ticket)
            var spannable = SpannableString(message)
            var localeHelper = LocaleHelper(context)

            //Join Tournament
            if(message == context.getString(R.string.popupJoinTournamentMessage)){
                // Offsets are picked by the language of the LocaleHelper locale, so editing either
                // translation of these strings means moving these numbers with it.
                if(localeHelper.locale.language == "in"){
                    spannable.setSpan(icon, 65,66, 0)
                    description.text = spannable
                }else{
                    spannable.setSpan(icon, 61,62, 0)
                    description.text = spannable
                }
            }

            //Have Unclaimed Ticket
            if(message == context.getString(R.string.popupHaveUnclaimedTicket)){
                if(localeHelper.locale.language == "in"){
                    spannable.setSpan(icon, 36,37, 0)
                    description.text = spannable
                }else{
                    spannable.setSpan(icon, 39,40, 0)
                    description.text = spannable
                }
            }
        }



        /**
         * Every call on webView is null-safe, so when the layout has no web view nothing is
         * configured or loaded.
         */
        private fun loadTNC(context: Context, webView: WebView?, progressBar: ProgressBar?) {
            val urlTNC = context.getString(R.string.tncURL)

            webView?.settings?.javaScriptEnabled = true
            webView?.settings?.domStorageEnabled = true
            webView?.settings?.databaseEnabled = true
            webView?.settings?.minimumFontSize = 1
            webView?.settings?.minimumLogicalFontSize = 1
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView?.isFocusableInTouchMode = false
            webView?.isFocusable = false
            webView?.webViewClient = object : WebViewClient() {

                // Once a page finishes loading, this reveals the web view and hides the progress
                // bar.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    webView?.visibility = View.VISIBLE
                    progressBar?.visibility = View.GONE
                }

                // Returning false lets the WebView follow a link whose URL contains "tnc". Any
                // other URL returns true, so the WebView does not load it.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    return !url.contains("tnc")
                }
            }
            webView?.loadUrl(urlTNC)
        }

        private fun showAlert(
            context: Context,
            message: String,
            dialogType: DialogType = DialogType.OK,
            onClickLeftBtn: () -> Unit = {},
            onClickRightBtn: () -> Unit = {},
            layoutId: Int
        ) {
            // Inflated without a parent because the dialog takes the view through setView.
            val dialogView = LayoutInflater.from(context).inflate(layoutId, null)
            val builder = AlertDialog.Builder(context, R.style.webviewDialog)
            builder.setView(dialogView)
            // Back presses and outside touches cannot close the dialog, so it closes only through
            // a visible button, and each button runs its callback.
            builder.setCancelable(false)
            val dialog = builder.create()

            // get UI Component
            val btnRetry: Button = dialogView.findViewById(R.id.btnRetry)
            val btnQuit: Button = dialogView.findViewById(R.id.btnQuit)
            val description: TextView = dialogView.findViewById(R.id.txtDescription)

            description.text = message

            // btnRetry triggers onClickLeftBtn and btnQuit triggers onClickRightBtn. OK and ACCEPT
            // hide the left button, CLAIM hides the right one, and YES_NO and TNC show both.
            when (dialogType) {
                DialogType.OK -> {
                    btnRetry.visibility = View.GONE
                    btnQuit.text = context.getString(R.string.ok)
                }
                DialogType.YES_NO -> {
                    btnRetry.text = context.getString(R.string.yes)
                    btnQuit.text = context.getString(R.string.no)
                }
                DialogType.ACCEPT -> {
                    btnRetry.visibility = View.GONE
                    btnQuit.text = context.getString(R.string.agree)
                }
                DialogType.TNC -> {
                    btnRetry.text = context.getString(R.string.agree)
                    btnQuit.text = context.getString(R.string.cancel)
                }
                DialogType.CLAIM -> {
                    btnRetry.text = context.getString(R.string.claim)
                    btnQuit.visibility = View.GONE
                }
            }

            dialog.show()

            // Each listener dismisses first and then calls back, so the callback runs with this
            // dialog already closed.
            btnQuit.setOnClickListener {
                dialog.dismiss()
                onClickRightBtn()
            }

            btnRetry.setOnClickListener {
                dialog.dismiss()
                onClickLeftBtn()
            }

            // Web view
            val webView: WebView? = dialogView.findViewById(R.id.webViewTNC)
            val progressBar: ProgressBar? = dialogView.findViewById(R.id.progressWebView)

            // Add icon
            addTicketIcon(context,message,description)
            loadTNC(context, webView, progressBar)
        }
    }


}
