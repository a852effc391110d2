/*
 * Turns the server's text frames into typed events in two stages. The outer frame is parsed first,
 * and for `event` frames its `payload` string is parsed again as JSON. The inner object's `type`
 * then picks the event to build, from `NetEvent` or `SocialEvent`. Every failure, whether a parse
 * error, a missing required field or an unknown type, ends as null instead of an exception, so
 * callers only need to skip nulls.
 */
package com.belvalor.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.belvalor.shared.data.network.CommunityMessage
import com.belvalor.shared.data.network.DirectMessage
import com.belvalor.shared.data.network.withSafeCollections

/**
 * Parses the server's JSON frames into [NetEvent]s. Returns null for malformed frames and
 * for frames/events this client doesn't handle.
 */
object EventParser {
    /**
     * One Gson instance is shared by the frame, payload and message decoding below; Gson instances
     * are thread-safe.
     */
    private val gson = Gson()

    fun parse(text: String): NetEvent? {
        // Both a thrown syntax error and a null result from Gson end the parse here with null.
        val frame = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return null
        return when (frame.getString("type")) {
            "ready" -> NetEvent.Connected
            "event" -> {
                // The payload must be a JSON primitive, normally a string holding JSON text; an
                // object or array payload makes `getString` return null and drops the frame.
                val payload = frame.getString("payload") ?: return null
                val event = runCatching { gson.fromJson(payload, JsonObject::class.java) }.getOrNull() ?: return null
                // Errors thrown while reading fields, such as `asLong` on a JSON null or
                // `asJsonArray` on a non-array, are caught here, so one bad field drops the whole
                // event.
                runCatching { parseEvent(event) }.getOrNull()
            }
            else -> null
        }
    }

    private fun parseEvent(e: JsonObject): NetEvent? = when (e.getString("type")) {
        "direct_message" -> e.directMessage()?.let { NetEvent.DirectNew(it) }
        "direct_message_updated" -> e.directMessage()?.let { NetEvent.DirectUpdated(it) }
        "direct_messages_deleted" -> {
            val conv = e.getLong("conversationId") ?: return null
            // Non-numeric ids are dropped one by one, and a missing `messageIds` gives an empty
            // list; `conversationId`, however, is required.
            val ids = e["messageIds"]?.asJsonArray?.mapNotNull { runCatching { it.asLong }.getOrNull() } ?: emptyList()
            NetEvent.DirectDeleted(conv, ids)
        }
        "direct_read" -> {
            val conv = e.getLong("conversationId") ?: return null
            // A missing `readerId` becomes an empty string, but a missing `lastReadMessageId`
            // drops the event.
            NetEvent.DirectRead(conv, e.getString("readerId") ?: "", e.getLong("lastReadMessageId") ?: return null)
        }
        "direct_typing" -> NetEvent.Typing(e.getString("userId") ?: "", e["typing"]?.asBoolean ?: false)
        "dm_chat_cleared" -> {
            // A blank `userId` is treated the same as a missing one.
            val userId = e.getString("userId")?.takeIf { it.isNotBlank() } ?: return null
            NetEvent.DirectCleared(userId, e["kept"]?.asBoolean ?: false)
        }
        "dm_block_changed" -> {
            val userId = e.getString("userId")?.takeIf { it.isNotBlank() } ?: return null
            NetEvent.BlockChanged(userId)
        }
        "community_message" -> {
            val msg = e["message"]?.asJsonObject ?: return null
            NetEvent.CommunityNew(e.getLong("communityId") ?: return null, gson.fromJson(msg, CommunityMessage::class.java))
        }
        "community_join_request", "community_refresh" ->
            NetEvent.CommunityRefresh(e.getLong("communityId") ?: return null)
        "community_channel" -> NetEvent.CommunityChannel(e.getLong("communityId") ?: return null)
        "community_events" -> NetEvent.CommunityEvents(e.getLong("communityId") ?: return null)
        "comment_created", "comment_deleted" -> SocialEvent.Comments(e.getLong("postId") ?: return null)
        "post_created" -> SocialEvent.PostCreated(e.getLong("postId") ?: return null)
        "post_updated" -> SocialEvent.PostUpdated(e.getLong("postId") ?: return null)
        "post_deleted" -> SocialEvent.PostDeleted(e.getLong("postId") ?: return null)
        "post_counts" -> SocialEvent.PostCounts(e.getLong("postId") ?: return null, e.getLong("likes")?.toInt() ?: return null, e.getLong("comments")?.toInt() ?: return null)
        "notification_created" -> SocialEvent.Notifications(true, e.getString("notificationType") ?: "")
        "notifications_changed" -> SocialEvent.Notifications(false, "")
        "wallet_changed" -> SocialEvent.WalletChanged(e.getLong("pickleCoins")?.toInt() ?: return null)
        "presence_changed" -> SocialEvent.PresenceChanged(e.getString("userId")?.takeIf { it.isNotBlank() } ?: return null)
        "friends_changed" -> SocialEvent.FriendsChanged
        "worlds_changed" -> SocialEvent.WorldsChanged
        "streams_changed" -> SocialEvent.StreamsChanged
        else -> null
    }

    /**
     * Returns null only when the field is absent; a JSON null or a non-numeric value throws, and
     * `parse` catches that.
     */
    private fun JsonObject.getLong(name: String): Long? = get(name)?.asLong

    /**
     * An object, array or JSON null gives null instead of throwing; numbers and booleans come back
     * as their text form.
     */
    private fun JsonObject.getString(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Returns null when `message` is absent, which makes the direct-message events above return
     * null too.
     */
    private fun JsonObject.directMessage(): DirectMessage? =
        get("message")?.asJsonObject?.let { gson.fromJson(it, DirectMessage::class.java).withSafeCollections() }
}
