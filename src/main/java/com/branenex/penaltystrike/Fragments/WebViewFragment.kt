package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.branenex.penaltystrike.R

/**
 * Popup that shows one page (the tournament schedule, the game rules or the referral help) in a
 * web view, with a close button.
 */
class WebViewFragment(context: Context, private val url: String) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.webviewDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        return view
    }
}
