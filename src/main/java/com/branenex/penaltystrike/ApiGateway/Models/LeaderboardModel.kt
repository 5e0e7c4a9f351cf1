/*
 * Holds one leaderboard row: rank, player name, total coins won and prize.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class LeaderboardModel(
    val ranking: Int,
    val username: String,
    val totalCoinWon: Double,
    val prize: Double
)
