package com.branenex.penaltystrike.ApiGateway.Models

data class Multiplier(
    var type: String = "",
    var amount: Double = 0.0,
    var description: String = ""
) {
    /**
     * A plain copy() call resolves here rather than to the generated data-class copy, so amount
     * resets.
     */
    fun copy(): Multiplier {
        // Keeps type and description; amount falls back to its default of 0.0
        return Multiplier(
            type = this.type,
            description = this.description
        )
    }
}
