/*
 * Turns one realtime JSON text message into a LiveStreamRealtimeEvent, or null when it cannot.
 * parseEvent parses the text to a JsonObject, then decodeEvent picks a branch by the "type" field
 * and reads that event's fields through the private getString and getLong helpers, which turn
 * absent or JSON-null values into "" and null. Every failure, whether bad JSON, a wrong field type
 * or an unknown type, ends as null rather than an exception, so callers only need to check for
 * null.
 */
package com.belvalor.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.belvalor.shared.data.network.StreamPollDto
import com.belvalor.shared.domain.model.CostreamRequest
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent
import com.belvalor.shared.domain.model.withSafeFields

/**
 * Decodes raw realtime JSON messages into [LiveStreamRealtimeEvent]s.
 */
object EventParser2 {

    /**
     * One Gson instance serves both the top-level parse and the mapping of nested chat and poll
     * objects to their classes.
     */
    private val gson = Gson()

    fun parseEvent(json: String): LiveStreamRealtimeEvent? {
        // Malformed text and a top-level value that is not an object both throw and become null
        // here; Gson also returns null for empty input, which the elvis turns into an early
        // return.
        val obj = runCatching { gson.fromJson(json, JsonObject::class.java) }.getOrNull() ?: return null
        // Catches exceptions from field reads, such as asLong on a value like "abc" or
        // getAsJsonObject on a non-object, so one bad field drops the whole event instead of
        // crashing the caller.
        return runCatching { decodeEvent(obj) }.getOrNull()
    }

    /**
     * A missing or null "type" reads as "" and falls to the else branch. Each "?: return null"
     * leaves decodeEvent itself, so a stream event without a streamId yields null rather than an
     * event with a made-up id, while other numeric fields fall back to 0, and "seconds" to 3 when
     * absent.
     */
    private fun decodeEvent(obj: JsonObject): LiveStreamRealtimeEvent? = when (obj.getString("type")) {
        "stream_starting" -> LiveStreamRealtimeEvent.Starting(
            streamId = obj.getLong("streamId") ?: return null,
            seconds = obj.get("seconds")?.asInt ?: 3
        )
        "stream_state" -> LiveStreamRealtimeEvent.StreamState(
            streamId = obj.getLong("streamId") ?: return null,
            status = obj.getString("status"),
            ingestStatus = obj.getString("ingestStatus"),
            viewerCount = obj.getLong("viewerCount") ?: 0L,
            reactionCount = obj.getLong("reactionCount") ?: 0L,
            chatCount = obj.getLong("chatCount") ?: 0L,
            coinsEarned = obj.getLong("coinsEarned") ?: 0L,
            giftsReceived = obj.getLong("giftsReceived") ?: 0L,
            isPaused = obj.get("isPaused")?.takeUnless { it.isJsonNull }?.asBoolean,
            title = obj.get("title")?.takeUnless { it.isJsonNull }?.asString,
            category = obj.get("category")?.takeUnless { it.isJsonNull }?.asString,
            chatSlowSeconds = obj.get("chatSlowSeconds")?.takeUnless { it.isJsonNull }?.asInt,
            chatFollowersOnly = obj.get("chatFollowersOnly")?.takeUnless { it.isJsonNull }?.asBoolean
        )
        "chat_message" -> obj.getAsJsonObject("message")?.let { msg ->
            // Gson ignores Kotlin defaults and nullability, so backfill missing fields before use.
            LiveStreamRealtimeEvent.Message(gson.fromJson(msg, LiveStreamChatMessage::class.java).withSafeFields())
        }
        "chat_message_deleted" -> LiveStreamRealtimeEvent.ChatMessageHidden(
            source = obj.getString("source"),
            externalMessageId = obj.getString("externalMessageId")
        )
        "chat_bulk_deleted" -> LiveStreamRealtimeEvent.ChatBulkDeleted(
            authorUserId = obj.getString("authorUserId")
        )
        "chat_pin" -> LiveStreamRealtimeEvent.PinChanged(
            source = obj.getString("source"),
            externalMessageId = obj.getString("externalMessageId")
        )
        "system_message" -> LiveStreamRealtimeEvent.SystemMessage(
            text = obj.getString("text"),
            createdAt = obj.getString("createdAt")
        )
        "viewer_joined" -> parseViewer(obj, LiveStreamRealtimeEvent::ViewerJoined)
        "viewer_left" -> parseViewer(obj, LiveStreamRealtimeEvent::ViewerLeft)
        "viewer_removed" -> LiveStreamRealtimeEvent.ViewerRemoved(
            userId = obj.getString("userId"),
            kind = obj.getString("kind"),
            reason = obj.getString("reason")
        )
        "stream_gift" -> LiveStreamRealtimeEvent.CoinGift(
            streamId = obj.getLong("streamId") ?: return null,
            amount = obj.get("amount")?.asInt ?: 0,
            streamCoinsEarned = obj.getLong("streamCoinsEarned") ?: 0L,
            giftCode = obj.getString("giftCode"),
            streamGifts = obj.getLong("streamGifts") ?: 0L,
            senderUserId = obj.getString("senderUserId"),
            senderDisplayName = obj.getString("senderDisplayName"),
            senderUsername = obj.getString("senderUsername"),
            createdAt = obj.getString("createdAt")
        )
        "costream_request" -> LiveStreamRealtimeEvent.CostreamAsked(
            streamId = obj.getLong("streamId") ?: return null,
            request = CostreamRequest(
                id = obj.getLong("requestId") ?: return null,
                fromStreamId = obj.getLong("fromStreamId") ?: 0L,
                fromUserId = obj.getString("fromUserId"),
                fromUsername = obj.getString("fromUsername"),
                fromDisplayName = obj.getString("fromDisplayName")
            )
        )
        "costream_started", "costream_ended", "costream_declined" ->
            LiveStreamRealtimeEvent.CostreamChanged(
                streamId = obj.getLong("streamId") ?: return null,
                type = obj.getString("type"),
                requestId = obj.getLong("requestId") ?: 0L
            )
        "poll" -> {
            // A missing or non-object poll payload yields a null dto.
            val pollElement = obj.get("poll")
            val dto = if (pollElement != null && pollElement.isJsonObject) {
                gson.fromJson(pollElement, StreamPollDto::class.java)
            } else {
                null
            }
            // Unlike the other branches, this one never returns null for a poll message: the event
            // is emitted even when the dto is null.
            LiveStreamRealtimeEvent.PollChanged(dto)
        }
        else -> null
    }

    /**
     * Absent keys and JSON null both read as ""; any other primitive comes back through asString,
     * so the number 5 becomes "5".
     */
    private fun JsonObject.getString(key: String): String {
        val element = get(key) ?: return ""
        return if (element.isJsonNull) "" else element.asString
    }

    /**
     * Returns null rather than 0 so each caller decides per field between a default and rejecting
     * the event; a non-numeric value throws and is caught in parseEvent.
     */
    private fun JsonObject.getLong(key: String): Long? {
        val element = get(key) ?: return null
        return if (element.isJsonNull) null else element.asLong
    }

    // Reads the nested "viewer" object; no viewer means no event.
    private fun parseViewer(
        obj: JsonObject,
        create: (String, String, String) -> LiveStreamRealtimeEvent,
    ): LiveStreamRealtimeEvent? {
        val viewer = obj.getAsJsonObject("viewer") ?: return null
        // displayName and username come from the nested viewer object, but createdAt is read from
        // the outer message.
        return create(
            viewer.get("displayName")?.asString ?: "",
            viewer.get("username")?.asString ?: "",
            obj.getString("createdAt")
        )
    }
}
