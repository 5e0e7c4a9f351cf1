/*
 * Immutable record of one announcement, with its body text, image reference and whether it was
 * read.
 */
package com.branenex.penaltystrike.ApiGateway.Models

import java.util.Date

data class AnnouncementModel(
        val id: Int,
        val title: String,
        val summary: String,
        val date: Date,
        val image: String,
        val text: String,
        val hasRead: Boolean)
