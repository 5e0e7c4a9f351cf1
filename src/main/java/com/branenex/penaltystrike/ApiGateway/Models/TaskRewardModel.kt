/*
 * Bundles a mutable list of task entries with an optional message and a required basis string.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class TaskRewardModel(
    val tasks: MutableList<TaskRewardDetailModel>,
    val message: String?,
    val basis: String
)
