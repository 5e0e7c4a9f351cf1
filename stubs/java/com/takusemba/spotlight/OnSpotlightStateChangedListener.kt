// Stand-in for the spotlight tutorial overlay library, written for this app: told when a tutorial
// starts and when its last target has been passed.
package com.takusemba.spotlight

interface OnSpotlightStateChangedListener {
    fun onStarted()

    fun onEnded()
}
