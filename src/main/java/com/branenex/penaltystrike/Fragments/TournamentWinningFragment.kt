package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.branenex.penaltystrike.FormActivity
import com.branenex.penaltystrike.R

class TournamentWinningFragment(context: Context, private val tournamentId: Int) : DialogFragment() {
    /**
     * Preferences come from the constructor context, so a context is required as soon as the
     * dialog is constructed.
     */
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tournament_winning, container, false)
        
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            // Closing also works after the host's state has been saved.
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.btnFillForm).setOnClickListener {
            prefs.edit().apply {
                // Writes the flag under a per-tournament key, so tournament 42 uses
                // "tournament-42"; apply() saves in the background.
                putBoolean("tournament-$tournamentId", false)
                apply()
            }
            val intent = Intent(context, FormActivity::class.java)
            // If the dialog is already detached, no form opens, but it is still dismissed.
            context?.startActivity(intent)
            dismiss()
        }

        return view
    }
}
