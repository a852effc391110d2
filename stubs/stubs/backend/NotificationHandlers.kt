package stubs.backend

import java.time.LocalDate
import java.time.ZoneOffset

/** Read marks on the caller's notifications. */
internal class NotificationHandlers {
    fun read(call: Call): Any {
        val id = call.pathLong("id")
        val note = call.store.notifications.firstOrNull { it.id == id && it.userId == call.me.id }
            ?: throw ApiError(404, "notification_not_found", "No such notification")
        if (note.readAt == null) note.readAt = call.now
        return Unit
    }

    fun readAll(call: Call): Any {
        call.store.notifications.filter { it.userId == call.me.id && it.readAt == null }.forEach { it.readAt = call.now }
        return Unit
    }

    /** `scope` "direct" marks a user's messages read, "community" a community's. */
    fun readThread(call: Call): Any {
        val userId = call.optString("userId")
        val communityId = call.optString("communityId")
        call.store.notifications
            .filter { it.userId == call.me.id && it.readAt == null && it.category == "messages" }
            .filter { if (call.string("scope") == "direct") it.actorId == userId && it.type == "direct_message" else it.payload["communityId"]?.toString() == communityId }
            .forEach { it.readAt = call.now }
        return Unit
    }
}

/** Records a [type] notification from the caller for [userId] and tells that user's sockets; none to oneself. */
internal fun notify(call: Call, userId: String, type: String, category: String, entityId: String, payload: Map<String, Any?>) {
    if (userId == call.me.id) return
    call.store.notifications += NotificationRecord(call.store.nextId(), userId, type, category, entityId, call.me.id, payload, call.now)
    call.hub.emit(userId, mapOf("type" to "notification_created", "notificationType" to type))
}

/** One `friend_birthday` a day for each friend born on today's month and day. */
internal fun birthdays(call: Call) {
    val today = LocalDate.ofInstant(call.now, ZoneOffset.UTC)
    for (friend in call.store.friendIds(call.me.id).mapNotNull(call.store::user)) {
        val born = LocalDate.parse(friend.birthDate)
        if (born.monthValue != today.monthValue || born.dayOfMonth != today.dayOfMonth) continue
        if (call.store.notifications.any { it.userId == call.me.id && it.type == "friend_birthday" && it.actorId == friend.id && LocalDate.ofInstant(it.createdAt, ZoneOffset.UTC) == today }) continue
        call.store.notifications += NotificationRecord(
            call.store.nextId(), call.me.id, "friend_birthday", "birthdays", friend.id, friend.id, mapOf("userId" to friend.id, "username" to friend.username), call.now,
        )
    }
}
