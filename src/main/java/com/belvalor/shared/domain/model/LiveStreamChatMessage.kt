/*
 * Holds one live-stream chat message as an immutable value, with its author, an optional gift and
 * an optional quoted reply; being a data class, it gets value equality and copy().
 */
package com.belvalor.shared.domain.model

/**
 * Callers must pass id, streamId, text, createdAt and the author's user id, display name, username
 * and avatar id; other fields default to empty strings, zero, false, null, "text" or "pickle".
 */
data class LiveStreamChatMessage(
    val id: Long,
    val streamId: Long,
    val kind: String = "text",
    val giftAmount: Int = 0,
    val gift: StreamGiftItem? = null,
    val source: String = "pickle",
    val externalMessageId: String = "",
    val authorUserId: String,
    val authorChannelId: String = "",
    val authorProfileUrl: String = "",
    val authorDisplayName: String,
    val authorUsername: String,
    val authorAvatarId: String,
    val authorAvatarUri: String? = null,
    val authorRole: String = "",
    val authorBadge: String? = null,
    val authorAvatarFrameId: String? = null,
    val authorTitle: String? = null,
    val text: String,
    val replyToSource: String = "",
    val replyToExternalId: String = "",
    val replyToAuthorUsername: String = "",
    val replyToText: String = "",
    val createdAt: String,
    val isPinned: Boolean = false,
)
