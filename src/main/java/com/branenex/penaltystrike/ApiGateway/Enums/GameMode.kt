/*
 * Maps the two game modes to the integer codes held in value.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class GameMode(val value: Int) {
    CLASSIC(1),
    TOURNAMENT(2)
}
