/*
 * Maps each purchase payment source to the string held in value.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class PurchaseSource(val value: String) {
    COIN("coin"),
    TICKET("ticket"),
    MONEY("money"),
    TOURNAMENT_COIN("tournamentCoin")
}
