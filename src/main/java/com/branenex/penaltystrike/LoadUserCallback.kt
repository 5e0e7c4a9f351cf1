package com.branenex.penaltystrike

/**
 * Shared no-op action; being an object, one instance serves every caller.
 */
internal object LoadUserCallback : () -> Unit {

    override fun invoke() {
        // Nothing to do
    }
}
