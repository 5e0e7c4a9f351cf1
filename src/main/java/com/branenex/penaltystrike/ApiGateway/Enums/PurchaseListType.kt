/*
 * Picks which purchase list to use, as integer code zero or one.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class PurchaseListType(val value: Int) {
    UNCONSUMED(0),
    CONSUMED(1)
}
