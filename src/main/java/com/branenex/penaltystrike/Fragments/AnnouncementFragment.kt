/*
 * Fetches the announcements for the device locale's language and shows them in a popup list.
 * onCreateView wires the views and starts loadData. Gson parses the JSON reply into models for a
 * list adapter; an empty reply shows a "no data" label, and an error shows a generic alert. The
 * pending request and the lobby's announcement button are shared with onDismiss, which re-enables
 * the button, cancels the request and calls the lobby back.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.Adapters.AnnouncementListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.AnnouncementModel
import com.branenex.penaltystrike.Helpers.LocaleHelper
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R
import org.json.JSONArray

/**
 * Lists announcements in the current locale's language. The dialog must be attached to a
 * LobbyActivity, because the list casts its context. The no-argument constructor lets the fragment
 * manager re-create the dialog.
 */
class AnnouncementFragment() : DialogFragment() {
    constructor(currentContext: Context) : this()

    /**
     * requireContext throws IllegalStateException if this is read while the dialog is detached.
     */
    private val currentContext: Context get() = requireContext()
    private val api by lazy { Api(currentContext) }
    /**
     * Cast when the list loads: any other context throws ClassCastException.
     */
    private val fm get() = (currentContext as LobbyActivity).supportFragmentManager
    private lateinit var listAnnouncement: RecyclerView
    private lateinit var pbLoading: ProgressBar
    /**
     * Set in loadData; onDismiss cancels it, so onDismiss needs onCreateView to have run first.
     */
    private lateinit var request: ANRequest<ANRequest<*>>
    private lateinit var localeHelper: LocaleHelper
    private lateinit var noData: TextView
    private lateinit var btnAnnouncement: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_announcement, container, false)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        localeHelper = LocaleHelper(currentContext)
        // Looked up on the host activity, not in this dialog's layout; onDismiss makes it
        // clickable again.
        btnAnnouncement = ((context as LobbyActivity).findViewById(R.id.btnAnnouncement))
        listAnnouncement = view.findViewById(R.id.listAnnouncement)
        pbLoading = view.findViewById(R.id.pbLoading)
        noData = view.findViewById(R.id.noData)
        loadData()
        return view
    }

    private fun loadData() {
        pbLoading.visibility = View.VISIBLE
        // The bare language code without country, e.g. "en" for an English locale.
        val language = localeHelper.locale.language
        request = api.getAnnouncement(language)
        request.getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                // Expects timestamps with seconds but no fraction or zone; a date in any other
                // form makes Gson throw while parsing.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                val modelList = gson.fromJson(response.toString(), Array<AnnouncementModel>::class.java).asList()
                pbLoading.visibility = View.GONE
                // An empty array leaves the list hidden and shows the noData label instead.
                if(modelList.isNotEmpty()) {
                    listAnnouncement.layoutManager = LinearLayoutManager(listAnnouncement.context)
                    listAnnouncement.adapter = AnnouncementListAdapter(modelList, currentContext, fm)
                    listAnnouncement.visibility = View.VISIBLE
                } else {
                    noData.visibility = View.VISIBLE
                }
            }

            override fun onError(anError: ANError) {
                pbLoading.visibility = View.GONE
                // The list and the noData label both stay hidden, so the alert is the only sign of
                // the failure.
                UIHelper.showAlertDialog(currentContext, getString(R.string.genericError), DialogType.OK)
            }

        })
    }

    /**
     * Runs however the dialog closes, whether by the close button or by back press.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        btnAnnouncement.isClickable = true
        request.cancel(true)
        (activity as LobbyActivity).returnFromFragment()
    }
}
