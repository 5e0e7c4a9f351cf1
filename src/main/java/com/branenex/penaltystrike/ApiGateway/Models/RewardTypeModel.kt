/*
 * Pairs an integer reward type code with an integer amount.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class RewardTypeModel(
    val type: Int,
    val amount: Int
)
