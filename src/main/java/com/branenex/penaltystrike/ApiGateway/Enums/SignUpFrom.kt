/*
 * Lists sign-up origins as strings; google is the only one defined.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class SignUpFrom(val value: String) {
    GOOGLE("google")
}
