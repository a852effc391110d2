/*
 * Carries a list of report ids sharing one status; resolutionNote defaults to empty.
 */
package com.belvalor.shared.data.network

data class BulkReviewReportsRequest(
    val reportIds: List<Long>,
    val status: String,
    val resolutionNote: String = "",
)
