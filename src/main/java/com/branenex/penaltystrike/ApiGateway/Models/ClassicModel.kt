/*
 * Holds a player's classic ranking and coin totals, all defaulting to zero.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class ClassicModel(
        val ranking: Int = 0,
        val totalCoinWon: Double = 0.0,
        val classicWinningCoin: Double = 0.0)
