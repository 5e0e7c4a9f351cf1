/*
 * Describes a shop offer with its prices, discount, SKU and the item entries it contains.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class ShopPurchaseModel(
    val id: Int,
    val price: Double,
    val actualPrice: Double,
    val discount: Double,
    val sku: String,
    val item: List<ShopItemModel>,
)
