/*
 * Mutable wallet totals plus a multiplier list; each default instance gets its own list, which
 * starts with one default Multiplier.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class InventoryModel(
        var classicCoin: Double = 0.0,
        var tournamentCoin: Double = 0.0,
        var ticket: Double = 0.0,
        var luckyDraw : Double = 0.0,
        var multiplier: MutableList<Multiplier> = mutableListOf(Multiplier())
)
