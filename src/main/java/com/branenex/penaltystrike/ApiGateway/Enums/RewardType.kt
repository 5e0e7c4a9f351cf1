/*
 * Maps reward kinds to integer codes, which are not consecutive.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class RewardType(val value: Int) {
    TICKET(1),
    COIN(2),
    MULTIPLIER30(5),
    MULTIPLIER60(6)
}
