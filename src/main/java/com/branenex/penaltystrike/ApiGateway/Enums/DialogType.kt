/*
 * Maps each dialog kind to the integer code held in value.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class DialogType(val value: Int) {
    YES_NO(1),
    OK(2),
    ACCEPT(3),
    TNC(4),
    CLAIM(5)
}
