/*
 * Shows a frameless popup with a progress bar and a percentage text for an upload. onCreateView
 * binds both views and sets them to 0, and callers then push new values through updateProgressBar.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.branenex.penaltystrike.R

/**
 * The no-argument constructor lets the fragment manager re-create the dialog; the percentage text
 * is formatted with its own view's context.
 */
class UploadFragment() : DialogFragment() {
    constructor(currentContext: Context) : this()

    private lateinit var textUpload: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_upload, container, false)

        progressBar = view.findViewById(R.id.progressBar)
        textUpload = view.findViewById(R.id.textUpload)

        updateProgressBar()

        return view
    }

    /**
     * Calling this before onCreateView has bound the views throws, since both are lateinit. The
     * same value goes to the text and the bar; for example, 45 fills the percentage string with 45
     * and sets the bar's progress to 45.
     */
    fun updateProgressBar(progress: Int = 0) {
        textUpload.text = textUpload.context.getString(R.string.percentage, progress)
        progressBar.progress = progress
    }
}
