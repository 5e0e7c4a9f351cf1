/*
 * Shows a banner that can be dismissed and that slides down from above the top edge and back up.
 * newInstance stores the text and the flash flag in arguments, and onCreateView reads them back.
 * The first layout pass then parks the banner hidden at minus its measured height. show and hide
 * animate translationY over 1000 ms, and a tap on the label goes to the host only when the host is
 * a LobbyActivity.
 */
package com.branenex.penaltystrike.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.branenex.penaltystrike.LobbyActivity
import com.branenex.penaltystrike.R

class StickyFragment : Fragment() {

    private var listener: Listener? = null
    private var isShowing = false
    /**
     * Set by the first layout pass, so later layout passes don't hide or move the banner again.
     */
    private var hasUpdateStickyY = false
    private lateinit var lytSticky: ConstraintLayout
    private lateinit var lblSticky: TextView
    private var withTextAnimation = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.fragment_sticky, container, false)

        v.findViewById<Button>(R.id.btnClose).setOnClickListener { hide() }

        lblSticky = v.findViewById(R.id.lblSticky)
        lblSticky.setOnClickListener {
            listener?.onStickyClick()
        }
        lblSticky.text = arguments?.getString("text")
        // When the key is absent, getBoolean already returns false.
        withTextAnimation = arguments?.getBoolean("withTextAnimation") ?: false

        lytSticky = v.findViewById(R.id.lytSticky)
        lytSticky.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Skipping while showing stops the first layout from undoing a show() that ran
                // before it.
                if (isShowing || hasUpdateStickyY) return

                hasUpdateStickyY = true

                // Start hidden, just above the top edge, so show() can slide it in
                lytSticky.visibility = View.GONE;
                lytSticky.translationY = -lytSticky.measuredHeight.toFloat()
            }
        })

        return v
    }

    companion object {
        fun newInstance(text: String, withTextAnimation: Boolean = false): StickyFragment {
            val fragment = StickyFragment()
            val args = Bundle()
            args.putString("text", text)
            args.putBoolean("withTextAnimation", withTextAnimation)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With any other host, listener stays null and label taps do nothing.
        listener = if (context is LobbyActivity) context else null
    }

    interface Listener {
        /**
         * The default empty body lets implementers leave this method out.
         */
        fun onStickyClick() {}
    }

    /**
     * Needs onCreateView to have run first, because both views are lateinit. isShowing stays true
     * until the slide finishes.
     */
    fun hide() {
        lblSticky.clearAnimation()
        // Moving up by the full height hides the banner: a 120 px banner ends at -120.
        lytSticky.animate().translationY(-lytSticky.height.toFloat()).withEndAction(object : Runnable {
            override fun run() {
                isShowing = false
                lytSticky.visibility = View.GONE
            }
        }).duration = 1000
    }

    fun isShowing(): Boolean {
        return isShowing
    }

    fun show() {
        isShowing = true

        lytSticky.visibility = View.VISIBLE
        lytSticky.animate().translationY(0f).duration = 1000
        if (withTextAnimation) {
            // Must be called while attached; a null activity fails here.
            lblSticky.startAnimation(AnimationUtils.loadAnimation(activity!!, R.anim.flash_anim))
        }
    }

    fun updateText(text: String) {
        lblSticky.text = text
    }

}
