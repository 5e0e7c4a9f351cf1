/*
 * Maps shop items to integer codes; no entry uses code three.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class ShopItemFromType(val value: Int) {
    TOURNAMENT_TICKET(1),
    KICKOFF_COIN(2),
    TOURNAMENT_COIN(4),
    MULTIPLIER_2_30(5),
    MULTIPLIER_2_60(6),
    LUCKY_DRAW(7)
}
