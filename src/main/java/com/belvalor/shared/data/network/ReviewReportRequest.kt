/*
 * Carries a required review status plus two notes that default to empty strings.
 */
package com.belvalor.shared.data.network

data class ReviewReportRequest(
    val status: String,
    val resolutionNote: String = "",
    val punishmentNote: String = ""
)
