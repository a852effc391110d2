/*
 * Bundles report context ids with optional ReportSnapshotMessage entries; every field has a
 * default.
 */
package com.belvalor.shared.domain.model

data class ReportSnapshot(
    val kind: String = "",
    val conversationId: Long = 0,
    val communityId: Long = 0,
    val communityName: String? = null,
    val reportedUserId: String = "",
    val messages: List<ReportSnapshotMessage>? = null,
)
