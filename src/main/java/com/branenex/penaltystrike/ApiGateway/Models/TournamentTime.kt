/*
 * Holds one tournament time window; both bounds are nullable, and their defaults are parsed the
 * same way as in TournamentModel.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.text.SimpleDateFormat
import java.util.Date

data class TournamentTime(val dateStart: Date? = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-12-31T01:00:00 GMT+07:00"),
                          val dateEnd: Date? = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-12-31T01:00:00 GMT+07:00")
)
