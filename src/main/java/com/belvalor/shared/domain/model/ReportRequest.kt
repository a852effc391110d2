/*
 * Carries a report's target type and id, reasons and comment, with no defaults.
 */
package com.belvalor.shared.domain.model

data class ReportRequest(
    val targetType: String,
    val targetId: String,
    val reasons: List<String>,
    val comment: String
)
