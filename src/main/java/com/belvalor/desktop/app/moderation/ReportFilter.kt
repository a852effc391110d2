package com.belvalor.desktop.app.moderation

import com.belvalor.shared.data.network.ModerationReport

/**
 * Pure helpers for the moderation page.
 */
internal object ReportFilter {
    /** Sections exposed in the moderation nav; the extra ones only when [includeExtra] is set. */
    fun sections(includeExtra: Boolean): List<ModerationSection> =
        buildList {
            // The result is built in display order, not in enum declaration order.
            addAll(
                listOf(
                    ModerationSection.Reports,
                    ModerationSection.Content,
                    ModerationSection.Punishments,
                    ModerationSection.Active,
                    ModerationSection.Appeals,
                    ModerationSection.Users,
                ),
            )
            // The base six sections always come first and the extra three are appended after them,
            // so nav order matches this list order.
            if (includeExtra) {
                addAll(
                    listOf(
                        ModerationSection.Stats,
                        ModerationSection.Announcement,
                        ModerationSection.Usernames,
                    ),
                )
            }
        }

    /**
     * Keeps only selected ids that still match a loaded report.
     */
    fun retainReportIds(ids: Set<Long>, reports: List<ModerationReport>): Set<Long> =
        ids.intersect(reports.map { it.id }.toSet())

    /** True when [report] has a target user id and that user is not banned. */
    fun hasActiveTargetUser(report: ModerationReport) =
        report.targetUserId.isNotBlank() && !report.targetIsBanned

    /**
     * True when [report] is not an account report and its target is not marked as unavailable.
     */
    fun isTargetReportable(report: ModerationReport) =
        report.targetType != "account" && report.targetAvailable != false

    /** True when the two strings differ. */
    fun notEqual(a: String, b: String) = a != b

    /** Parses a trimmed string and returns it multiplied by [scale], or null when invalid/non-positive. */
    fun parseScaledLong(text: String, scale: Long): Long? {
        // Whitespace is trimmed first, so " 5 " parses. Any text toLongOrNull rejects (empty,
        // decimals, a sign with no digits) gives null.
        val value = text.trim().toLongOrNull() ?: return null
        // Zero and negatives give null rather than a scaled value. For example, "5" with scale 60
        // gives 300, and "0" gives null.
        return value.takeIf { it > 0 }?.times(scale)
    }

    /** Percent change from [previous] to [current], or null when there is no positive previous value. */
    fun percentChange(current: Long, previous: Long): Int? =
        if (previous > 0) (((current - previous) * 100) / previous).toInt() else null
}
