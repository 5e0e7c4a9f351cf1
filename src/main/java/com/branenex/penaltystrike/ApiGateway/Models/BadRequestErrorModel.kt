/*
 * Carries the status code and message of a rejected request.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class BadRequestErrorModel(
        val StatusCode: Int,
        val Message: String
)
