package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** User search and the moderators' queues, staff roles, announcements and banned usernames; moderation calls need a moderator or admin account, the admin sections an admin. */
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

    fun bulkReviewReports(call: Call): Any {
        val reviewer = staff(call)
        val status = call.string("status")
        if (status !in setOf("pending", "resolved", "rejected")) throw ApiError(400, "validation_error", "status is invalid", mapOf("field" to "status"))
        val ids = call.body.getAsJsonArray("reportIds")?.map { it.asLong }.orEmpty().toSet()
        call.store.reports.filter { it.id in ids }.forEach {
            it.status = status
            it.resolutionNote = call.optString("resolutionNote").orEmpty()
            it.reviewerId = reviewer.id
        }
        return Unit
    }

    fun users(call: Call): Any {
        staff(call)
        val sorted = call.store.users.sortedBy { it.createdAt }.let { if (call.query("sort") == "oldest") it else it.reversed() }
        val page = sorted.drop(call.queryInt("offset", 0)).take(call.queryInt("limit", 50))
        return mapOf(
            "total" to sorted.size,
            "items" to page.map {
                linkedMapOf(
                    "userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId,
                    "role" to it.role, "createdAt" to it.createdAt.toString(), "banned" to (it.ban != null), "frozen" to Json.isFrozen(it, call.now),
                )
            },
        )
    }

    /** Counts over `range` (`Nd`: the last N days) and the N days before, with a daily series, from what the store holds. */
    fun stats(call: Call): Any {
        admin(call)
        val store = call.store
        val range = call.query("range") ?: "30d"
        val days = range.removeSuffix("d").toLongOrNull()?.takeIf { it in 1..3650 }
            ?: throw ApiError(400, "validation_error", "range is invalid", mapOf("field" to "range"))
        val since = call.now.minus(Duration.ofDays(days))
        val before = since.minus(Duration.ofDays(days))
        fun counter(events: List<Pair<Instant, Long>>) = linkedMapOf(
            "total" to events.sumOf { it.second },
            "period" to events.filter { it.first >= since }.sumOf { it.second },
            "previous" to events.filter { it.first >= before && it.first < since }.sumOf { it.second },
        )
        val messages = store.directMessages.map { it.senderId to it.createdAt } + store.communityMessages.map { it.senderId to it.createdAt }
        val events = linkedMapOf(
            "users" to store.users.map { it.id to it.createdAt },
            "posts" to store.posts.map { it.authorId to it.createdAt },
            "comments" to store.comments.map { it.authorId to it.createdAt },
            "messages" to messages,
            "streams" to store.streams.map { it.authorId to it.startedAt },
            "reports" to store.reports.map { it.reporterId to it.createdAt },
        )
        val acts = events.filterKeys { it != "users" && it != "reports" }.values.flatten()
        fun active(days: Long) = acts.filter { it.second >= call.now.minus(Duration.ofDays(days)) }.map { it.first }.toSet().size
        fun perDay(times: List<Pair<String, Instant>>) = times.groupingBy { LocalDate.ofInstant(it.second, ZoneOffset.UTC) }.eachCount()
        val series = listOf("users", "streams", "messages", "posts").associateWith { perDay(events.getValue(it)) }
        fun shares(keys: List<String>) = keys.filter { it.isNotEmpty() }.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.map { linkedMapOf("key" to it.key, "count" to it.value) }
        val today = LocalDate.ofInstant(call.now, ZoneOffset.UTC)
        return linkedMapOf(
            "range" to range,
            "generatedAt" to call.now.toString(),
            "since" to since.toString(),
            "launchedAt" to store.users.minOfOrNull { it.createdAt }?.toString(),
            "counters" to events.mapValues { (_, list) -> counter(list.map { it.second to 1L }) },
            "streamMinutes" to counter(store.streams.map { it.startedAt to Duration.between(it.startedAt, it.endedAt ?: call.now).toMinutes() }),
            "active" to linkedMapOf("now" to store.users.count { call.hub.isOnline(it.id) }, "day" to active(1), "week" to active(7), "month" to active(30)),
            "liveNow" to store.streams.count { it.status == "live" },
            "bucket" to "day",
            "series" to (days - 1 downTo 0).map(today::minusDays).map { day ->
                linkedMapOf(
                    "date" to day.toString(),
                    "newUsers" to (series.getValue("users")[day] ?: 0),
                    "streams" to (series.getValue("streams")[day] ?: 0),
                    "messages" to (series.getValue("messages")[day] ?: 0),
                    "posts" to (series.getValue("posts")[day] ?: 0),
                )
            },
            "countries" to shares(store.users.map { it.countryCode }),
            "versions" to shares(store.sessions.values.map { it.device["appVersion"].orEmpty() }),
        )
    }

    fun setRole(call: Call): Any {
        admin(call)
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        val role = call.string("role")
        if (role !in setOf("user", "moderator", "admin")) throw ApiError(400, "validation_error", "role is invalid", mapOf("field" to "role"))
        user.role = role
        call.log.add("${call.me.username} made ${user.username} $role")
        return Unit
    }

    fun sendAnnouncement(call: Call): Any {
        admin(call)
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        val announcement = Announcement(
            call.store.nextId(), call.optString("title").orEmpty(), text,
            call.optString("buttonText").orEmpty(), call.optString("buttonUrl").orEmpty(), call.now,
        )
        call.store.announcements += announcement
        return mapOf("recipients" to call.store.users.size, "announcementId" to announcement.id)
    }

    fun bannedUsernames(call: Call): Any {
        admin(call)
        return call.store.bannedUsernames.sortedByDescending { it.createdAt }.map {
            linkedMapOf("username" to it.username, "reason" to it.reason, "bannedBy" to it.bannedBy, "createdAt" to it.createdAt.toString())
        }
    }

    fun banUsername(call: Call): Any {
        val admin = admin(call)
        val username = Store.handleKey(call.string("username"))
        if (username.isEmpty()) throw ApiError(400, "validation_error", "username is required", mapOf("field" to "username"))
        call.store.bannedUsernames.removeIf { it.username == username }
        call.store.bannedUsernames += BannedUsername(username, call.optString("reason").orEmpty(), admin.username, call.now)
        return Unit
    }

    fun unbanUsername(call: Call): Any {
        admin(call)
        if (!call.store.bannedUsernames.removeIf { it.username == Store.handleKey(call.path("username")) }) {
            throw ApiError(404, "not_found", "This username is not banned")
        }
        return Unit
    }

    /** Appeals against bans; `status` picks pending, approved or denied ones (all when absent). */
    fun appeals(call: Call): Any {
        staff(call)
        val status = call.query("status")
        return call.store.users.filter { user -> user.ban?.appealStatus?.let { it != "none" && (status == null || it == status) } == true }.map {
            val ban = it.ban!!
            linkedMapOf(
                "banId" to ban.id, "userId" to it.id, "displayName" to it.displayName, "username" to it.username,
                "banReason" to ban.reason, "bannedUntil" to ban.until?.toString(), "appealText" to ban.appealText, "status" to ban.appealStatus,
            )
        }
    }

    /** Approving lifts the ban and reverses its punishment, as Lift does; denying keeps it and closes the appeal. */
    fun decideAppeal(call: Call): Any {
        staff(call)
        val banId = call.pathLong("banId")
        val user = call.store.users.firstOrNull { it.ban?.id == banId } ?: throw ApiError(404, "not_found", "No such ban")
        return decidePendingAppeal(call, user, user.ban!!.appealStatus, {
            call.store.liftPunishments(user.id, "ban", call.now)
            user.ban = null
        }) { user.ban!!.appealStatus = "denied" }
    }

    private fun admin(call: Call): User =
        call.me.also { if (it.role != "admin") throw ApiError(403, "forbidden", "Admins only") }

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
