/*
 * Holds one task entry: description and rewards are required, every other field defaults to null,
 * and nextClaim, status and sequence can be reassigned after construction.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class TaskRewardDetailModel(
    val id: Int? = null,
    val name: String? = null,
    val description: String,
    val rewards: List<RewardTypeModel>,
    val progress: Int? = null,
    val type: Int? = null,
    val target: Int? = null,
    var nextClaim: String? = null,
    var status: Int? = null,
    var sequence: Int? = null,
)
