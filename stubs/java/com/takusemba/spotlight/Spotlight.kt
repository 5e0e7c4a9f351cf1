// Stand-in for the spotlight tutorial overlay library, written for this app: a view laid over the
// activity's window, filled with the overlay colour, that shows the targets one at a time. Each
// target's shape is left clear around its point and its title and description are shown at its
// overlay point. A tap moves on to the next target; after the last one the overlay is removed.
// The listener is called directly: onStarted from start(), onEnded from the tap that passes the
// last target, or from start() when there are no targets.
package com.takusemba.spotlight

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.PointF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.takusemba.spotlight.target.SimpleTarget

class Spotlight private constructor(private val activity: Activity) {

    private var overlayColorRes: Int = 0
    private var closedOnTouchedOutside = false
    private var targets: List<SimpleTarget> = emptyList()
    private var listener: OnSpotlightStateChangedListener? = null

    /** Without a colour the overlay is a translucent black. */
    fun setOverlayColor(@ColorRes overlayColor: Int): Spotlight {
        overlayColorRes = overlayColor
        return this
    }

    /**
     * True lets a tap anywhere move on. Otherwise only a tap inside the target's shape does, or
     * anywhere when the target has no shape on screen.
     */
    fun setClosedOnTouchedOutside(closedOnTouchedOutside: Boolean): Spotlight {
        this.closedOnTouchedOutside = closedOnTouchedOutside
        return this
    }

    /** Copies the list, so targets added to it later are not shown. */
    fun setTargets(targets: List<SimpleTarget>): Spotlight {
        this.targets = ArrayList(targets)
        return this
    }

    fun setOnSpotlightStateListener(listener: OnSpotlightStateChangedListener): Spotlight {
        this.listener = listener
        return this
    }

    fun start() {
        listener?.onStarted()
        if (targets.isEmpty()) {
            listener?.onEnded()
            return
        }
        val color = if (overlayColorRes != 0) ContextCompat.getColor(activity, overlayColorRes) else DEFAULT_OVERLAY_COLOR
        val decorView = activity.window.decorView as ViewGroup
        val overlay = SpotlightView(activity, color, targets, closedOnTouchedOutside) { view ->
            decorView.removeView(view)
            listener?.onEnded()
        }
        decorView.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.showTarget(0)
    }

    companion object {
        private val DEFAULT_OVERLAY_COLOR = Color.argb(0xCC, 0, 0, 0)

        @JvmStatic
        fun with(activity: Activity): Spotlight {
            return Spotlight(activity)
        }
    }
}

/** Takes every touch, so the activity underneath gets none while the tutorial runs. */
@SuppressLint("ViewConstructor")
private class SpotlightView(
        context: Context,
        private val overlayColor: Int,
        private val targets: List<SimpleTarget>,
        private val closedOnTouchedOutside: Boolean,
        private val onFinished: (SpotlightView) -> Unit
) : FrameLayout(context) {

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val texts = LinearLayout(context)
    private val lblTitle = TextView(context)
    private val lblDescription = TextView(context)
    private var index = 0
    private var lastTouch: PointF? = null
    private var finished = false

    init {
        setWillNotDraw(false)
        // A layer of its own, so the cleared shape shows the activity and not a black hole.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = true
        isFocusable = true

        texts.orientation = LinearLayout.VERTICAL
        lblTitle.setTextColor(Color.WHITE)
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
        lblDescription.setTextColor(Color.WHITE)
        lblDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
        texts.addView(lblTitle)
        texts.addView(lblDescription)
        addView(texts, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun showTarget(index: Int) {
        this.index = index
        val target = targets[index]
        lblTitle.text = target.title
        lblDescription.text = target.description
        lblDescription.visibility = if (target.description.isEmpty()) GONE else VISIBLE
        texts.x = target.overlayPoint.x
        texts.y = target.overlayPoint.y
        texts.alpha = 0F
        texts.animate().alpha(1F).setDuration(target.duration).start()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(overlayColor)
        val target = targets[index]
        val shape = target.shape
        if (shape != null && target.isOnScreen) {
            shape.draw(canvas, target.point, clearPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                lastTouch = PointF(event.x, event.y)
                performClick()
                return true
            }
        }
        return true
    }

    /** A click with no touch, such as one from accessibility, counts as a tap on the target. */
    override fun performClick(): Boolean {
        val handled = super.performClick()
        val touch = lastTouch
        lastTouch = null
        if (closedOnTouchedOutside || touch == null || isOnTarget(touch)) {
            next()
        }
        return handled
    }

    private fun isOnTarget(touch: PointF): Boolean {
        val target = targets[index]
        val shape = target.shape
        if (shape == null || !target.isOnScreen) {
            return true
        }
        return shape.contains(target.point, touch.x, touch.y)
    }

    /** Taps that arrive after the last target has been passed change nothing. */
    private fun next() {
        if (finished) {
            return
        }
        if (index + 1 < targets.size) {
            showTarget(index + 1)
        } else {
            finished = true
            texts.animate().cancel()
            onFinished(this)
        }
    }
}
