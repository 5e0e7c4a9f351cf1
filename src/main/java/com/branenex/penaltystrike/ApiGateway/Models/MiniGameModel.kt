/*
 * Describes a mini-game with its links, rewards and limits; only remainingChance and highScore can
 * change after construction.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class MiniGameModel(
    val id: Int,
    val name: String,
    val url: String,
    val imageUrl: String,
    val logoUrl: String,
    val maxChance: Int,
    val rewards: List<RewardTypeModel>,
    var remainingChance: Int,
    var highScore: Int
)
