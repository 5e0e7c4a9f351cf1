/*
 * Tracks a purchase by sku and token; sku is fixed while the other fields can change.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import com.branenex.penaltystrike.ApiGateway.Enums.PurchaseListType

/**
 * A new instance starts with id -1 and status UNCONSUMED.
 */
data class PurchaseListModel(
    val sku: String = "",
    var id: Int = -1,
    var purchaseToken: String = "",
    var description: String = "",
    var status: PurchaseListType = PurchaseListType.UNCONSUMED
)
