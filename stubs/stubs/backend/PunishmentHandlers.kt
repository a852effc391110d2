package stubs.backend

import java.time.Duration
import java.time.Instant

/** A punishment a moderator gave: `ban`, `freeze`, `stream_ban`, `world_ban`, `wipe_profile` or `clear_decoration`. */
internal class PunishmentRecord(
    val id: Long,
    val kind: String,
    val userId: String,
    val moderatorId: String,
    val reason: String,
    val until: Instant?,
    val createdAt: Instant,
) {
    var reversedAt: Instant? = null
}

/** Decides [user]'s appeal whose [status] must be pending: approving runs [lift], denying runs [deny]; the user is told either way. */
internal fun decidePendingAppeal(call: Call, user: User, status: String, lift: () -> Unit, deny: () -> Unit): Any {
    if (status != "pending") throw ApiError(409, "appeal_already_decided", "This appeal is already decided")
    if (call.bool("approve")) lift() else deny()
    notify(call, user.id, "moderation_appeal_decided", "system", user.id, mapOf("approved" to call.bool("approve")))
    call.log.add("${call.me.username} decided the appeal of ${user.username}: ${call.bool("approve")}")
    return Unit
}

/** Punishments given and lifted by moderators, the lists of them, and content they remove. */
internal class PunishmentHandlers {
    fun ban(call: Call): Any = punish(call, "ban") { user, record ->
        user.ban = Ban(record.reason, record.until, Secrets.token(12), call.now.plus(Duration.ofDays(14)))
    }

    fun unban(call: Call): Any = lift(call, "ban") { it.ban = null }

    fun freeze(call: Call): Any = punish(call, "freeze") { user, record ->
        user.freeze = Freeze(record.id, record.reason, record.until, call.now)
    }

    fun unfreeze(call: Call): Any = lift(call, "freeze") { it.freeze = null }

    fun streamBan(call: Call): Any = punish(call, "stream_ban") { _, _ -> }

    fun liftStreamBan(call: Call): Any = lift(call, "stream_ban") {}

    fun worldBan(call: Call): Any = punish(call, "world_ban") { _, _ -> }

    fun liftWorldBan(call: Call): Any = lift(call, "world_ban") {}

    fun wipeProfile(call: Call): Any = punish(call, "wipe_profile") { user, _ ->
        user.bio = ""
        user.socialLinks.clear()
        user.socialOrder = emptyList()
    }

    fun clearDecoration(call: Call): Any = punish(call, "clear_decoration") { user, _ ->
        user.avatarFrameId = ""
        user.profileEffectId = ""
    }

    /** Every punishment given, newest first. */
    fun history(call: Call): Any = staff(call).let {
        call.store.punishments.sortedByDescending { it.id }.map { record ->
            val target = call.store.user(record.userId)
            val moderator = call.store.user(record.moderatorId)
            linkedMapOf(
                "id" to record.id,
                "actionType" to record.kind,
                "reason" to record.reason,
                "durationSeconds" to record.until?.let { Duration.between(record.createdAt, it).seconds },
                "createdAt" to record.createdAt.toString(),
                "reversedAt" to record.reversedAt?.toString(),
                "moderatorDisplayName" to moderator?.displayName.orEmpty(),
                "moderatorUsername" to moderator?.username.orEmpty(),
                "targetDisplayName" to target?.displayName.orEmpty(),
                "targetUsername" to target?.username.orEmpty(),
                "targetUserId" to record.userId,
            )
        }
    }

    /** The punishments still in force (of one `kind` when given), newest first. */
    fun active(call: Call): Any = staff(call).let {
        val kind = call.query("kind").orEmpty()
        call.store.activePunishments(call.now).filter { kind.isEmpty() || it.kind == kind }.sortedByDescending { it.id }.map { record ->
            val target = call.store.user(record.userId)
            val moderator = call.store.user(record.moderatorId)
            val freeze = target?.freeze?.takeIf { record.kind == "freeze" && it.id == record.id }
            linkedMapOf(
                "kind" to record.kind,
                "id" to record.id,
                "userId" to record.userId,
                "displayName" to target?.displayName.orEmpty(),
                "username" to target?.username.orEmpty(),
                "avatarId" to target?.avatarId.orEmpty(),
                "reason" to record.reason,
                "until" to record.until?.toString(),
                "createdAt" to record.createdAt.toString(),
                "moderatorName" to moderator?.displayName.orEmpty(),
                "moderatorUsername" to moderator?.username.orEmpty(),
                "appealText" to freeze?.appealText?.takeIf { it.isNotEmpty() },
                "appealStatus" to freeze?.appealStatus,
            )
        }
    }

    /** Decides a freeze's pending appeal: approving lifts the freeze, denying keeps it and closes the appeal. */
    fun decideFreezeAppeal(call: Call): Any {
        staff(call)
        val freezeId = call.pathLong("freezeId")
        val user = call.store.users.firstOrNull { it.freeze?.id == freezeId } ?: throw ApiError(404, "not_found", "No such freeze")
        return decidePendingAppeal(call, user, user.freeze!!.appealStatus, {
            call.store.punishments.filter { it.id == freezeId }.forEach { it.reversedAt = call.now }
            user.freeze = null
        }) { user.freeze!!.appealStatus = "denied" }
    }

    /** Removes a post or a comment, whoever wrote it. */
    fun deleteTarget(call: Call): Any {
        staff(call)
        val id = call.path("targetId").toLongOrNull() ?: throw ApiError(404, "not_found", "No such content")
        val removed = when (call.path("targetType")) {
            "post" -> call.store.posts.removeIf { it.id == id }
            "comment" -> call.store.comments.removeIf { it.id == id }
            else -> false
        }
        if (!removed) throw ApiError(404, "not_found", "No such content")
        call.log.add("${call.me.username} removed ${call.path("targetType")} $id: ${call.optString("reason").orEmpty()}")
        return Unit
    }

    private fun punish(call: Call, kind: String, apply: (User, PunishmentRecord) -> Unit): Any {
        val moderator = staff(call)
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        val hours = call.body["durationHours"]?.takeUnless { it.isJsonNull }?.asLong
        val record = PunishmentRecord(
            call.store.nextId(), kind, user.id, moderator.id, call.string("reason").trim(), hours?.let { call.now.plus(Duration.ofHours(it)) }, call.now,
        )
        call.store.punishments += record
        apply(user, record)
        call.log.add("${moderator.username} gave ${user.username} a $kind: ${record.reason}")
        return Unit
    }

    private fun lift(call: Call, kind: String, undo: (User) -> Unit): Any {
        staff(call)
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        call.store.liftPunishments(user.id, kind, call.now)
        undo(user)
        return Unit
    }

    private fun staff(call: Call): User =
        call.me.also { if (it.role != "moderator" && it.role != "admin") throw ApiError(403, "forbidden", "Moderators only") }
}
