// Stand-in for the spotlight tutorial overlay library, written for this app: one step of a
// tutorial, a point to highlight with its shape, and a title and description shown at the overlay
// point.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF

import com.takusemba.spotlight.shape.RoundedRectangle

class SimpleTarget private constructor(
        internal val point: PointF,
        internal val duration: Long,
        internal val shape: RoundedRectangle?,
        internal val title: String,
        internal val description: String,
        internal val overlayPoint: PointF
) {

    /** A point with a negative coordinate is off-screen, so nothing is highlighted. */
    internal val isOnScreen: Boolean
        get() = point.x >= 0F && point.y >= 0F

    /** Without setPoint the target is the middle of the activity's window. */
    class Builder(private val activity: Activity) {
        private var point: PointF? = null
        private var duration = 0L
        private var shape: RoundedRectangle? = null
        private var title = ""
        private var description = ""
        private var overlayPoint = PointF(0F, 0F)

        fun setPoint(x: Float, y: Float): Builder {
            point = PointF(x, y)
            return this
        }

        /** How long, in ms, the target's title and description take to fade in. */
        fun setDuration(duration: Long): Builder {
            this.duration = duration.coerceAtLeast(0L)
            return this
        }

        fun setShape(shape: RoundedRectangle): Builder {
            this.shape = shape
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setDescription(description: String): Builder {
            this.description = description
            return this
        }

        fun setOverlayPoint(x: Float, y: Float): Builder {
            overlayPoint = PointF(x, y)
            return this
        }

        fun build(): SimpleTarget {
            val decorView = activity.window.decorView
            val targetPoint = point ?: PointF(decorView.width / 2F, decorView.height / 2F)
            return SimpleTarget(targetPoint, duration, shape, title, description, overlayPoint)
        }
    }
}
