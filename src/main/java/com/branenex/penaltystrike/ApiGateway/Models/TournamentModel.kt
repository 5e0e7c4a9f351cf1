/*
 * Carries one tournament's details: its start and end, the player's ranking and total coins won,
 * plus a registration flag and a list of time windows. Only isRegistered and tournamentTime are
 * var, so those two can be reassigned after the object is built.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.text.SimpleDateFormat
import java.util.Date

data class TournamentModel (val tournamentId: Int = 0,
                            val dateStart: Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-12-31T01:00:00 GMT+07:00"),
                            val dateEnd: Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2018-12-31T01:00:00 GMT+07:00"),
                            val ranking: Int = 0,
                            val totalCoinWon: Double = 0.0,
                            var isRegistered: Boolean = false,
                            var tournamentTime: List<TournamentTime> = listOf())
