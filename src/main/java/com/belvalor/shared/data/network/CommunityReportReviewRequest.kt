/*
 * Carries a report review status, which callers must supply, and a note that may be omitted.
 */
package com.belvalor.shared.data.network

data class CommunityReportReviewRequest(
    val status: String,
    val note: String = ""
)
