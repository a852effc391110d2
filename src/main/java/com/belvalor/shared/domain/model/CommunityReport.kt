/*
 * Carries one community report on a message: reasons, comment, status, escalation flag, reporter
 * and author identities, message availability and an optional snapshot.
 */
package com.belvalor.shared.domain.model

/**
 * Every field has a default; status defaults to pending and reasons to null.
 */
data class CommunityReport(
    val id: Long = 0,
    val messageId: String = "",
    val reasons: List<String>? = null,
    val comment: String = "",
    val status: String = "pending",
    val escalated: Boolean = false,
    val createdAt: String = "",
    val reporterUserId: String = "",
    val reporterDisplayName: String = "",
    val reporterUsername: String = "",
    val authorUserId: String = "",
    val authorDisplayName: String = "",
    val authorUsername: String = "",
    val messageAvailable: Boolean = false,
    val snapshot: ReportSnapshot? = null
)
