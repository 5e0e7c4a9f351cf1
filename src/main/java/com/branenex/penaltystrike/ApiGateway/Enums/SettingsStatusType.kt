/*
 * Maps an on or off setting to its lowercase string form.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class SettingsStatusType(val value: String) {
    ON("on"),
    OFF("off")
}
