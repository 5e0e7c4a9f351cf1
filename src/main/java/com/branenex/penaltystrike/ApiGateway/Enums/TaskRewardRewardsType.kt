/*
 * Maps task reward item kinds to the integer codes one and two.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class TaskRewardRewardsType(val value: Int) {
    TOURNAMENT_TICKET(1),
    KICKOFF_COIN(2)
}
