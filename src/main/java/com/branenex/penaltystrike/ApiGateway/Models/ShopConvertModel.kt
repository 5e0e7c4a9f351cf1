/*
 * Describes a shop conversion from a source type and value to a list of ShopItemModel entries.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class ShopConvertModel(
    val id: String,
    val fromType: Int,
    val fromValue: Double,
    val item: List<ShopItemModel>
)
