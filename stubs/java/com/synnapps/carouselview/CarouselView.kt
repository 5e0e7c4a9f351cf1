// Stand-in for the carousel view library, written for this app: a FrameLayout holding pageCount
// ImageViews, filled through the ImageListener, of which one is shown at a time. A tap or a swipe
// to the left shows the next page, a swipe to the right the previous one; both wrap around.
package com.synnapps.carouselview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView

import kotlin.math.abs

class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var imageListener: ImageListener? = null
    private val pages = ArrayList<ImageView>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0F

    /** Setting it rebuilds the pages and goes back to the first one. */
    var pageCount: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            buildPages()
        }

    /** Out of range values are clamped to the first or last page. */
    var currentItem: Int = 0
        set(value) {
            field = if (pages.isEmpty()) 0 else value.coerceIn(0, pages.size - 1)
            showCurrentPage()
        }

    init {
        isClickable = true
    }

    /** Rebuilds the pages, so the new listener fills every one of them. */
    fun setImageListener(imageListener: ImageListener) {
        this.imageListener = imageListener
        buildPages()
    }

    private fun buildPages() {
        removeAllViews()
        pages.clear()
        for (position in 0 until pageCount) {
            val imageView = ImageView(context)
            imageListener?.setImageForPosition(position, imageView)
            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            pages.add(imageView)
        }
        currentItem = 0
    }

    private fun showCurrentPage() {
        pages.forEachIndexed { position, imageView ->
            imageView.visibility = if (position == currentItem) View.VISIBLE else View.GONE
        }
    }

    private fun moveBy(step: Int) {
        if (pages.isEmpty()) {
            return
        }
        currentItem = Math.floorMod(currentItem + step, pages.size)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                return true
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                when {
                    abs(dx) <= touchSlop -> performClick()
                    dx < 0 -> moveBy(1)
                    else -> moveBy(-1)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** A tap shows the next page, then runs any click listener. */
    override fun performClick(): Boolean {
        moveBy(1)
        return super.performClick()
    }
}
