/*
 * Maps each task reward category to an integer code from one to six.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class TaskRewardType(val value: Int) {
    SUMMARY(1),
    BET_COUNT(2),
    NO_OF_LOGIN_DAYS(3),
    PURCHASE(4),
    COIN_TO_TICKET(5),
    REFERRAL(6)
}
