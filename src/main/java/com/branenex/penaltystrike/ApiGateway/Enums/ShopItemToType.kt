/*
 * Maps shop items to target type strings; both multiplier strings start with a space.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class ShopItemToType(val value: String) {
    TOURNAMENT_TICKET("Ticket"),
    KICKOFF_COIN("Coin"),
    TOURNAMENT_COIN("TournamentCoin"),
    MULTIPLIER_2_30(" MultiplierX2_30Min"),
    MULTIPLIER_2_60(" MultiplierX2_60Min"),
    LUCKY_DRAW("LuckyDraw")
}
