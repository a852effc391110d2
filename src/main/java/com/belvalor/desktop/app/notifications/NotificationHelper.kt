package com.belvalor.desktop.app.notifications

import com.belvalor.shared.domain.model.AppNotification
import com.belvalor.shared.navigation.NotificationTarget
import com.belvalor.shared.navigation.notificationTarget

/**
 * Pure notification helpers: categorisation, filtering, target resolution and
 * history de-duplication.
 */
object NotificationHelper {

    private val categoryByType: Map<String, String> =
        mapOf(
            "messages" to listOf(
                "direct_message",
                "community_message",
                "community_mention",
                "community_channel_post",
                "community_added",
                "community_event_soon",
            ),
            "friend_requests" to listOf(
                "friend_request",
                "friend_request_accepted",
                "friend_request_declined",
            ),
            "likes" to listOf("post_like", "comment_like"),
            "comments" to listOf("post_comment", "comment_reply", "comment_mention", "post_mention"),
            "posts" to listOf("hashtag_post"),
            "streams" to listOf(
                "live_stream",
                "live_stream_soon",
                "live_stream_starting",
                "live_stream_cancelled",
                "live_stream_owner_soon",
                "live_stream_expired",
                "costream_request",
            ),
            "follows" to listOf("user_follow"),
            "stream_gifts" to listOf("stream_coin_gift", "coin_gift"),
            "worlds" to listOf(
                "world_opened",
                "world_removed_offline",
                "world_removed_badge",
                "world_removed_too_large",
            ),
            "friend_worlds" to listOf("friend_world_opened", "world_invite"),
            "birthdays" to listOf("friend_birthday"),
            "missions" to listOf("mission_completed"),
        ).flatMap { (category, types) -> types.map { it to category } }.toMap()

    /** Every preference category, "system" (all other types) last. */
    val categories: List<String> get() = categoryByType.values.distinct() + "system"

    /** The preference category a given notification type belongs to. */
    fun categoryFor(type: String): String = categoryByType[type] ?: "system"

    /**
     * Unread notifications newer than [lastNotifiedId], excluding any whose
     * category is in [excludedCategories], sorted by ascending id.
     */
    fun filterUnread(
        list: List<AppNotification>,
        lastNotifiedId: Long,
        excludedCategories: Set<String>,
    ): List<AppNotification> = list
        .filter { it.id > lastNotifiedId && it.readAt == null && categoryFor(it.type) !in excludedCategories }
        .sortedBy { it.id }

    /** Resolve a notification's deep-link target. */
    fun resolveTarget(notification: AppNotification): NotificationTarget? =
        notificationTarget(notification.type) { field ->
            when (field) {
                "actorUserId" -> notification.actorUserId
                "entityId" -> notification.entityId
                else -> notification.payload[field]?.toString()
            }
        }

    /**
     * A friend-request notification's request id, parsed from the payload's
     * `requestId` with anything from the first '.' on ignored.
     */
    fun parseRequestId(notification: AppNotification): Long? =
        notification.payload["requestId"]?.toString()?.substringBefore('.')?.toLongOrNull()

    /**
     * The birthday owner's user id from a `friend_birthday` notification, or
     * null for any other type or a blank id.
     */
    fun getBirthdayUserId(notification: AppNotification): String? {
        if (notification.type != "friend_birthday") return null
        val actorUserId = notification.actorUserId ?: notification.payload["userId"]?.toString()
        return actorUserId?.takeIf { it.isNotBlank() }
    }

    /**
     * Merge a freshly fetched history page into the existing list. Existing
     * entries are kept only if not in the fetched page and older than its
     * oldest id. The fetched page comes first.
     */
    fun mergeHistory(existing: List<AppNotification>, fetched: List<AppNotification>): List<AppNotification> {
        val fetchedIds = fetched.map { it.id }.toSet()
        val cutoff = fetched.minOfOrNull { it.id } ?: return existing
        val retained = existing.filter { it.id !in fetchedIds && it.id < cutoff }
        return fetched + retained
    }

    /** Return [list] with [notificationId] marked read at [readAt] (no-op if absent). */
    fun markReadAt(list: List<AppNotification>, notificationId: Long, readAt: String): List<AppNotification> =
        list.map { if (it.id == notificationId && it.readAt == null) it.copy(readAt = readAt) else it }
}
