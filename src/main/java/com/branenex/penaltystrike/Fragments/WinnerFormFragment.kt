package com.branenex.penaltystrike.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.branenex.penaltystrike.R
import java.io.File

/**
 * Step 1 of the winner form: name, phone, KTP number and a photo. The photo is picked only once
 * the listener has the storage permissions, and its file path is handed on with the fields.
 */
class WinnerFormFragment() : Fragment() {
    /**
     * The context and the listener are the activity this step is attached to, so the fragment
     * manager can re-create the step through the no-argument constructor.
     */
    constructor(currentContext: Context, listener: Listener) : this()

    private val currentContext: Context get() = requireContext()
    private val listener: Listener get() = requireActivity() as Listener

    interface Listener {
        fun onNextClick(name: String, phone: String, ktp: String, filePath: String)
        fun hasPermissions(): Boolean
    }

    private val PICK_IMAGE_REQUEST_CODE = 9016
    private var filePath = ""
    private lateinit var txtFileName: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_winner_form, container, false)
        val edtName = view.findViewById<EditText>(R.id.edtName)
        val edtPhone = view.findViewById<EditText>(R.id.edtPhone)
        val edtKtp = view.findViewById<EditText>(R.id.edtKtp)
        txtFileName = view.findViewById(R.id.txtFileName)
        txtFileName.text = File(filePath).name

        view.findViewById<Button>(R.id.btnPhoto).setOnClickListener {
            if (listener.hasPermissions()) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
            }
        }

        view.findViewById<Button>(R.id.btnNext).setOnClickListener {
            val name = edtName.text.toString().trim()
            val phone = edtPhone.text.toString().trim()
            val ktp = edtKtp.text.toString().trim()
            if (name.isEmpty() || phone.isEmpty() || ktp.isEmpty() || filePath.isEmpty()) {
                Toast.makeText(currentContext, getString(R.string.formIncomplete), Toast.LENGTH_LONG).show()
            } else {
                listener.onNextClick(name, phone, ktp, filePath)
            }
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && uri != null) {
            filePath = pathOf(uri)
            txtFileName.text = File(filePath).name
        }
    }

    /**
     * A file Uri is its own path; a content Uri is copied into the cache so the upload has a file.
     */
    private fun pathOf(uri: Uri): String {
        if (uri.scheme == "file") {
            return uri.path ?: ""
        }
        val file = File(currentContext.cacheDir, "winner_photo")
        currentContext.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return ""
        return file.absolutePath
    }
}
