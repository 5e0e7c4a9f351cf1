/*
 * Dialog telling the player they won a tournament, offering a close button and a button that opens
 * FormActivity. Pressing the form button first stores false under a per-tournament preference key,
 * then starts the form and dismisses the dialog.
 */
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

class TournamentWinningFragment() : DialogFragment() {
    /**
     * The tournament id goes into the arguments, so the dialog the fragment manager re-creates
     * through the no-argument constructor keeps it.
     */
    constructor(context: Context, tournamentId: Int) : this() {
        arguments = Bundle().apply { putInt("tournamentId", tournamentId) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws when the dialog was built
     * without arguments, and a missing key yields 0.
     */
    private val tournamentId: Int get() = requireArguments().getInt("tournamentId")

    /**
     * Preferences come from the context the dialog is attached to.
     */
    private val prefs: SharedPreferences get() =
        requireContext().getSharedPreferences(requireContext().getString(R.string.pref_key), Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, or it would not apply.
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tournament_winning, container, false)
        
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            // Unlike dismiss, this also works after the host has saved its state.
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.btnFillForm).setOnClickListener {
            // For tournament 7 this stores false under "tournament-7"; apply writes in the
            // background without blocking the click.
            prefs.edit().apply {
                putBoolean("tournament-$tournamentId", false)
                apply()
            }
            val intent = Intent(context, FormActivity::class.java)
            // If the dialog is already detached, context is null and no form opens, but dismiss
            // still runs.
            context?.startActivity(intent)
            dismiss()
        }

        return view
    }
}
