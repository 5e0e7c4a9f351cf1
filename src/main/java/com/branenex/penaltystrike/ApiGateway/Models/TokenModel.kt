/*
 * Pairs a token string with its expiry moment as a java.util.Date.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.util.Date

data class TokenModel(
    val token: String,
    val expiredDate: Date,
)
