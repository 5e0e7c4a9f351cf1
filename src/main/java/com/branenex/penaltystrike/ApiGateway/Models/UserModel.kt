/*
 * Keeps user session state in companion-object fields, so one process-wide copy is shared by every
 * caller and changed in place.
 */
package com.branenex.penaltystrike.ApiGateway.Models

class UserModel {
    companion object {
        var isLoggedIn: Boolean = false
        var email: String = ""
        var username: String = ""
        var isEligibleForReferral: Boolean = true
        var referralUrl: String = ""
    }
}
