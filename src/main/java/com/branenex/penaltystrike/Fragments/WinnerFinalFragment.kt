package com.branenex.penaltystrike.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.branenex.penaltystrike.R

/**
 * Last step of the winner form: the details are saved; OK hands back to the hosting activity.
 */
class WinnerFinalFragment : Fragment() {

    interface Listener {
        fun onOKClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_winner_final, container, false)
        view.findViewById<Button>(R.id.btnOk).setOnClickListener {
            (activity as? Listener)?.onOKClick()
        }
        return view
    }
}
