/*
 * Holds one shop item entry as three strings: its type, value and description.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class ShopItemModel(
    val type: String,
    val value: String,
    val description: String,
)
