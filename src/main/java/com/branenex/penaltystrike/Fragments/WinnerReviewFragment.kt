package com.branenex.penaltystrike.Fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.branenex.penaltystrike.R

/**
 * Step 2 of the winner form: shows the details from the arguments bundle (name, phone, ktp,
 * filePath) for a last check before they are submitted.
 */
class WinnerReviewFragment() : Fragment() {
    /**
     * The listener is the activity this step is attached to, so the fragment manager can re-create
     * the step through the no-argument constructor.
     */
    constructor(listener: Listener) : this()

    private val listener: Listener get() = requireActivity() as Listener

    interface Listener {
        fun onBackClick()
        fun onSubmitClick(name: String, phone: String, ktp: String, filePath: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_winner_review, container, false)
        val name = arguments?.getString("name") ?: ""
        val phone = arguments?.getString("phone") ?: ""
        val ktp = arguments?.getString("ktp") ?: ""
        val filePath = arguments?.getString("filePath") ?: ""

        view.findViewById<TextView>(R.id.txtName).text = name
        view.findViewById<TextView>(R.id.txtPhone).text = phone
        view.findViewById<TextView>(R.id.txtKtp).text = ktp
        view.findViewById<ImageView>(R.id.imgPhoto).setImageBitmap(BitmapFactory.decodeFile(filePath))

        view.findViewById<Button>(R.id.btnBack).setOnClickListener {
            listener.onBackClick()
        }
        view.findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            listener.onSubmitClick(name, phone, ktp, filePath)
        }
        return view
    }
}
