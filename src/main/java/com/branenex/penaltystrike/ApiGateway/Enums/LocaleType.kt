/*
 * Maps each locale option to its language tag string, such as en-US.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class LocaleType(val value: String) {
    EN("en-US"),
    IN("id-ID")
}
