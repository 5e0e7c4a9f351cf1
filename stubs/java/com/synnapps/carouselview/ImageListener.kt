// Stand-in for the carousel view library, written for this app: fills the ImageView of one page.
package com.synnapps.carouselview

import android.widget.ImageView

fun interface ImageListener {
    fun setImageForPosition(position: Int, imageView: ImageView)
}
