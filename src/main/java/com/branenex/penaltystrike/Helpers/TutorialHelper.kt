/*
 * Collects spotlight targets over views of one activity, then runs them as a single Spotlight
 * tutorial. Each createTarget call reads a view's current position in the window and centres a
 * rounded-rectangle highlight on it. It also places the title and description text and appends the
 * target, so the tutorial shows targets in the order they were added. start passes the whole list
 * to Spotlight, and the list is never cleared. Positions are read when createTarget runs, so the
 * view should already be laid out by then.
 */
package com.branenex.penaltystrike.Helpers

import android.app.Activity
import android.view.View

import com.branenex.penaltystrike.R
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.RoundedRectangle
import com.takusemba.spotlight.target.SimpleTarget

import java.util.ArrayList

class TutorialHelper(private val activity: Activity) {

    private val targets: ArrayList<SimpleTarget> = ArrayList()

    fun createTarget(view: View, title: String, content: String, additionalHeight: Float = 0F, additionalWidth: Float = 0F, noCircle: Boolean = false, isMiddle: Boolean = false, noText: Boolean = false, isRightPosition: Boolean = false) {

        val location = IntArray(2)
        view.getLocationInWindow(location)

        // no circle puts the spotlight off-screen
        val x = if (noCircle) -100F else (location[0] - view.translationX) + (view.width / 2F)
        val y = if (!noCircle) location[1] + (view.height / 2F) else -100F

        val overlayY = if (isMiddle) 450F else 100F
        // The right position starts the title and description at the middle of the screen.
        val overlayX = if (isRightPosition) activity.window.decorView.width / 2F else 50F

        val target = SimpleTarget.Builder(activity)
                .setPoint(x, y)
                .setDuration(150L)
                .setShape(RoundedRectangle(view.height + 10F + additionalHeight, view.width + 10F + additionalWidth, 20F))
                .setTitle(if (noText) "" else title)
                .setDescription(if (noText) "" else content)
                .setOverlayPoint(overlayX, overlayY)
                .build()

        targets.add(target)
    }

    fun start(onSpotLightStateChangedListener: OnSpotlightStateChangedListener) {
        Spotlight.with(activity)
                .setOverlayColor(R.color.tutorialLayer)
                .setClosedOnTouchedOutside(true)
                .setTargets(targets)
                .setOnSpotlightStateListener(onSpotLightStateChangedListener)
                .start()
    }
}
