/*
 * Holds one transaction entry: its time, an integer amount and an integer source, with a
 * multiplier that defaults to 1.0.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.util.Date

data class TransactionHistoryModel(val dateTime: Date,
                                   val amount: Int,
                                   val source: Int,
                                   val multiplier: Double = 1.0)
