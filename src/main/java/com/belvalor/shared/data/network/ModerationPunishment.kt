/*
 * Holds one moderation punishment record; omitted text fields default to empty strings, while
 * duration and reversal time default to null.
 */
package com.belvalor.shared.data.network

/**
 * As a data class, equals and hashCode compare every constructor field, not just id.
 */
data class ModerationPunishment(
    val id: Long,
    val actionType: String,
    val reason: String = "",
    val durationSeconds: Long? = null,
    val createdAt: String = "",
    val reversedAt: String? = null,
    val moderatorDisplayName: String = "",
    val moderatorUsername: String = "",
    val targetDisplayName: String = "",
    val targetUsername: String = "",
    val targetUserId: String = "",
)
