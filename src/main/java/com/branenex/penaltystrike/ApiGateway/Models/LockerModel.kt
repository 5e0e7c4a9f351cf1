/*
 * Holds a locker entry; all three fields have defaults, so it can be built empty.
 */
package com.branenex.penaltystrike.ApiGateway.Models

data class LockerModel(
    var type : String = "",
    var amount: Double = 0.0,
    var description: String = ""
)
