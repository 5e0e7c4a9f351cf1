/*
 * Shows one announcement as a frameless popup with its title, date, HTML body and optional banner
 * image. The announcement travels as Gson JSON in the arguments and is parsed lazily on first use.
 * Creating the view also marks it read through Api without waiting for the answer. Closing the
 * dialog hands control back to LobbyActivity only when it was opened from the lobby.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.AnnouncementModel
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class AnnouncementDetailFragment() : DialogFragment() {
    /**
     * The announcement and isFromLobby go into the arguments, so the dialog the fragment manager
     * re-creates through the no-argument constructor keeps them.
     */
    constructor(context: Context, data: AnnouncementModel, isFromLobby: Boolean = false) : this() {
        arguments = Bundle().apply {
            putString("data", Gson().toJson(data))
            putBoolean("isFromLobby", isFromLobby)
        }
    }

    /**
     * Parsed once, on first access in onCreateView, back into the same model the constructor
     * serialized; requireArguments throws if there are no arguments.
     */
    private val data by lazy { Gson().fromJson(requireArguments().getString("data"), AnnouncementModel::class.java) }
    /**
     * Read from the arguments on every access rather than cached.
     */
    private val isFromLobby: Boolean get() = requireArguments().getBoolean("isFromLobby")
    private val api by lazy { Api(requireContext()) }
    /**
     * Locale.US fixes the digits and separators; the pattern gives a two-digit day and month and a
     * four-digit year, slash-separated.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    private lateinit var banner: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Only dialogs built with isFromLobby true call back; the cast then requires the host to
        // be a LobbyActivity or it throws ClassCastException.
        if(isFromLobby) {
            (activity as LobbyActivity).returnFromFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_announcement_detail, container, false)
        banner = view.findViewById(R.id.banner)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        val title: TextView = view.findViewById(R.id.title)
        val date: TextView = view.findViewById(R.id.date)
        val detail: TextView = view.findViewById(R.id.detail)
        title.text = data.title
        date.text = dateFormat.format(data.date)
        // A null or empty body leaves the detail view with whatever the layout gives it.
        if(!data.text.isNullOrEmpty()) {
            detail.text = data.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
            // Without this movement method, links in the HTML would render but not respond to
            // taps.
            detail.movementMethod = LinkMovementMethod.getInstance();
        }

        if(!data.image.isNullOrEmpty()) {
                Glide.with(this)
                    .load(data.image)
                    .centerCrop()
                    .listener(object : RequestListener<Drawable> {
                        // Hides the banner so a failed download leaves no empty gap; returning
                        // false still lets Glide finish its own failure handling.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            banner.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // False lets Glide put the drawable into the banner itself.
                            return false
                        }
                    })
                    .into(banner)

        } else {
            // With no image URL the banner is removed from the layout instead of staying blank.
            banner.visibility = View.GONE
        }
        // Sent each time the view is created, including after re-creation; both callbacks are
        // empty, so success and failure are ignored alike.
        api.markAnnouncementAsRead(data.id).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
            }

            override fun onError(anError: ANError) {

            }

        })
        return view
    }

    /**
     * Writes nothing and skips super; the announcement survives re-creation through the arguments,
     * which the fragment manager keeps apart from this bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {

    }
}
