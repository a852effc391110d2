/*
 * Declares the closed set of realtime stream events as one sealed interface, so a `when` over an
 * event can cover every case without an else branch. Most cases are data classes compared by
 * value. Each carries the ids, counters and texts of its frame, and StreamPollDto is the only
 * network type it exposes.
 */
package com.belvalor.shared.domain.model

import com.belvalor.shared.data.network.StreamPollDto

/**
 * Events decoded from a live stream's realtime frames by EventParser2.
 */
sealed interface LiveStreamRealtimeEvent {
    data class Starting(val streamId: Long, val seconds: Int) : LiveStreamRealtimeEvent
    /**
     * Counters are non-null Longs, while pause, title, category and the two chat settings are
     * nullable and can arrive as null.
     */
    data class StreamState(
        val streamId: Long,
        val status: String,
        val ingestStatus: String,
        val viewerCount: Long,
        val reactionCount: Long,
        val chatCount: Long,
        val coinsEarned: Long,
        val giftsReceived: Long,
        val isPaused: Boolean?,
        val title: String?,
        val category: String?,
        val chatSlowSeconds: Int?,
        val chatFollowersOnly: Boolean?,
    ) : LiveStreamRealtimeEvent
    data class Message(val message: LiveStreamChatMessage) : LiveStreamRealtimeEvent
    data class ChatMessageHidden(val source: String, val externalMessageId: String) : LiveStreamRealtimeEvent
    data class ChatBulkDeleted(val authorUserId: String) : LiveStreamRealtimeEvent
    data class PinChanged(val source: String, val externalMessageId: String) : LiveStreamRealtimeEvent
    data class SystemMessage(val text: String, val createdAt: String) : LiveStreamRealtimeEvent
    data class ViewerJoined(val displayName: String, val username: String, val createdAt: String) : LiveStreamRealtimeEvent
    data class ViewerLeft(val displayName: String, val username: String, val createdAt: String) : LiveStreamRealtimeEvent
    data class ViewerRemoved(val userId: String, val kind: String, val reason: String) : LiveStreamRealtimeEvent
    /**
     * Carries the gift's own amount alongside the stream's running totals of coins earned and
     * gifts, so one event can update both.
     */
    data class CoinGift(
        val streamId: Long,
        val amount: Int,
        val streamCoinsEarned: Long,
        val giftCode: String,
        val streamGifts: Long,
        val senderUserId: String,
        val senderDisplayName: String,
        val senderUsername: String,
        val createdAt: String,
    ) : LiveStreamRealtimeEvent
    data class CostreamAsked(val streamId: Long, val request: CostreamRequest) : LiveStreamRealtimeEvent
    data class CostreamChanged(val streamId: Long, val type: String, val requestId: Long) : LiveStreamRealtimeEvent
    /**
     * Has no payload, so as a data object every occurrence is the same single instance.
     */
    data object CostreamGameChanged : LiveStreamRealtimeEvent
    /**
     * poll is nullable, so this event can arrive with no poll attached.
     */
    data class PollChanged(val poll: StreamPollDto?) : LiveStreamRealtimeEvent
    data class PlatformAlert(val platform: String, val kind: String, val name: String, val viewers: Int) : LiveStreamRealtimeEvent
}
