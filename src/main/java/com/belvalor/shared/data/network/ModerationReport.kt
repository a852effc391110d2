package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.ReportSnapshot

/**
 * Only id, targetType and targetId are required. Every other field has a default, so a report
 * built from sparse data still constructs. Absent text fields become empty strings rather than
 * null, except the target and snapshot fields. Those stay nullable so that "unknown" remains
 * distinct from "empty".
 */
data class ModerationReport(
    val id: Long,
    val targetType: String,
    val targetId: String,
    val reasons: List<String> = emptyList(),
    val comment: String = "",
    val status: String = "pending",
    val resolutionNote: String = "",
    val punishmentNote: String = "",
    val createdAt: String = "",
    val reporterUserId: String = "",
    val reporterDisplayName: String = "",
    val reporterUsername: String = "",
    val reporterAvatarId: String = "",
    val reviewerDisplayName: String = "",
    val reviewerUsername: String = "",
    val reportsForTarget: Long = 1L,
    val targetText: String? = null,
    val targetAuthorDisplayName: String? = null,
    val targetAuthorUsername: String? = null,
    val targetUserId: String = "",
    val targetIsBanned: Boolean = false,
    /** Media content URI of the reported target, when applicable. */
    val targetMediaUri: String? = null,
    /** Thumbnail URI of the reported target. */
    val targetThumbnailUri: String? = null,
    /** Whether the reported target still exists; `null` when unknown. */
    val targetAvailable: Boolean? = null,
    /** Copy of the reported content, if any. */
    val snapshot: ReportSnapshot? = null,
    /** The community this report belongs to. */
    val communityId: Long? = null
)
