package com.belvalor.shared.data.network

/** One item of the media gallery. */
data class ChatMediaItem(
    val messageId: Long = 0,
    val topicId: Long? = null,
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatarUri: String? = null,
    val createdAt: String = "",
    val mediaUri: String? = null,
    val thumbnailUri: String? = null,
    val contentType: String = "",
    val durationMs: Int = 0,
    val text: String = "",
    val fileName: String = "",
    val sizeBytes: Long = 0,
)
