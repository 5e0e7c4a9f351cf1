/*
 * Maps task reward states to integer codes, typed Int? though each entry sets one.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class TaskRewardStatus(val value: Int?){
    ACTIVE(1),
    INACTIVE(2),
    DELETED(3),
    CLAIMED(4),
    NOTIFICATION_SENT(5),
    BANNED(6),
    COMPLETED(7)
}
