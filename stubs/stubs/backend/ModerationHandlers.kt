package stubs.backend

/** User search and the moderators' report queue; moderation calls need a moderator or admin account. */
internal class ModerationHandlers {
    fun searchUsers(call: Call): Any {
        val needle = Store.handleKey(call.query("q").orEmpty())
        val includeSelf = call.query("includeSelf") == "true"
        return call.store.users
            .filter { includeSelf || it.id != call.me.id }
            .filter { needle.isNotEmpty() && (Store.handleKey(it.username).contains(needle) || it.displayName.lowercase().contains(needle)) }
            .take(20)
            .map { linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId) }
    }

    fun reports(call: Call): Any {
        staff(call)
        val status = call.query("status")
        val type = call.query("type")
        return call.store.reports
            .filter { (status == null || it.status == status) && (type == null || it.targetType == type) }
            .sortedByDescending { it.id }
            .map { report(call, it) }
    }

    fun reviewReport(call: Call): Any {
        val reviewer = staff(call)
        val id = call.pathLong("reportId")
        val record = call.store.reports.firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "No such report")
        val status = call.string("status")
        if (status !in setOf("pending", "resolved", "rejected")) {
            throw ApiError(400, "validation_error", "status is invalid", mapOf("field" to "status"))
        }
        record.status = status
        record.resolutionNote = call.optString("resolutionNote").orEmpty()
        record.reviewerId = reviewer.id
        return Unit
    }

    private fun staff(call: Call): User =
        call.me.also { if (it.role != "moderator" && it.role != "admin") throw ApiError(403, "forbidden", "Moderators only") }

    private fun report(call: Call, record: ReportRecord): Map<String, Any?> {
        val reporter = call.store.user(record.reporterId)
        val reviewer = record.reviewerId?.let(call.store::user)
        return linkedMapOf(
            "id" to record.id,
            "targetType" to record.targetType,
            "targetId" to record.targetId,
            "reasons" to record.reasons,
            "comment" to record.comment,
            "status" to record.status,
            "resolutionNote" to record.resolutionNote,
            "createdAt" to record.createdAt.toString(),
            "reporterUserId" to record.reporterId,
            "reporterDisplayName" to (reporter?.displayName ?: ""),
            "reporterUsername" to (reporter?.username ?: ""),
            "reviewerDisplayName" to (reviewer?.displayName ?: ""),
            "reviewerUsername" to (reviewer?.username ?: ""),
            "reportsForTarget" to call.store.reports.count { it.targetType == record.targetType && it.targetId == record.targetId },
            "targetUserId" to if (record.targetType == "user" || record.targetType == "account") record.targetId else "",
        )
    }
}
