// Stand-in for the spotlight tutorial overlay library, written for this app: the rounded rectangle
// that a target leaves clear in the overlay, centred on the target's point.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) {

    internal fun boundsAround(point: PointF): RectF {
        return RectF(point.x - width / 2F, point.y - height / 2F, point.x + width / 2F, point.y + height / 2F)
    }

    internal fun draw(canvas: Canvas, point: PointF, paint: Paint) {
        canvas.drawRoundRect(boundsAround(point), radius, radius, paint)
    }

    internal fun contains(point: PointF, x: Float, y: Float): Boolean {
        return boundsAround(point).contains(x, y)
    }
}
