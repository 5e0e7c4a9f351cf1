/*
 * Popup that shows the classic-mode winning coin amount read from the shared State, prefixed with
 * "x", with a close button that dismisses it.
 */
package com.branenex.penaltystrike.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.R
import kotlin.math.roundToInt

class ClassicWinningFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_classic_winning, container, false)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        val lblPoint: TextView = view.findViewById(R.id.lblPoint)
        // roundToInt rounds to the nearest whole number with halves rounded up, so 12.5 shows as
        // "x13" and 12.4 as "x12".
        lblPoint.text = "x${State.classicModel.classicWinningCoin.roundToInt()}"
        return view
    }
}
