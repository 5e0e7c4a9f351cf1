/*
 * Maps each shop item to a display string; both multiplier strings begin with a space, so exact
 * comparisons must keep it.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class ShopItem(val value: String) {
    TOURNAMENT_TICKET("Tournament Ticket"),
    KICKOFF_COIN("Kick Off Coin"),
    RESERVED("Reserved"),
    TOURNAMENT_COIN("Tournament Coin"),
    MULTIPLIER_2_30(" Multiplier X2 30Min"),
    MULTIPLIER_2_60(" Multiplier X2 60Min"),
    LUCKY_DRAW("Lucky Draw")
}
