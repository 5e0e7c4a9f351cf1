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
class WebViewFragment() : DialogFragment() {
    /**
     * The url goes into the arguments, so the popup the fragment manager re-creates through the
     * no-argument constructor shows the same page.
     */
    constructor(context: Context, url: String) : this() {
        arguments = Bundle().apply { putString("url", url) }
    }

    private val url: String get() = requireArguments().getString("url")!!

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
