/*
 * Wraps a view callback and forwards each invocation to it unchanged.
 */
package com.branenex.penaltystrike

import android.view.View

internal class SafeClickListener(
    private val onSafeClick: (View) -> Unit
) : (View) -> Unit {

    override fun invoke(view: View) {
        onSafeClick(view)
    }
}
