/*
 * Holds a multiplier's end time and type; the default end time comes from a fixed string parsed in
 * the device's time zone.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.text.SimpleDateFormat
import java.util.Date

data class ActiveMultiplier(
        val dateEnd: Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-12-31T01:00:00 GMT+07:00"),
        val type: String = "")
