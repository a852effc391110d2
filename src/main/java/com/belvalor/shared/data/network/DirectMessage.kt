package com.belvalor.shared.data.network

/**
 * All fields default to empty or null, so a partial payload still yields a message. isVoice is
 * derived on each read, never stored: an `audio/ogg` media type with no file gives true, while
 * adding any file gives false.
 */
data class DirectMessage(
    val id: Long = 0L,
    val conversationId: Long = 0L,
    val senderId: String = "",
    val text: String = "",
    // Media attachment.
    val mediaId: String? = null,
    val mediaUri: String? = null,
    val mediaType: String? = null,
    val thumbnailUri: String? = null,
    val mediaWidth: Int = 0,
    val mediaHeight: Int = 0,
    val createdAt: String = "",
    val editedAt: String? = null,
    val isMine: Boolean = false,
    val isRead: Boolean = false,
    val replyTo: DirectMessageReference? = null,
    val forwardedFrom: DirectForwardReference? = null,
    val reactions: List<DirectReactionSummary> = emptyList(),
    val myReaction: String = "",
    val gift: DirectMessageGift? = null,
    val worldInvite: DirectMessageWorldInvite? = null,
    // Call record.
    val call: MessageCallDto? = null,
    // Voice message attachment.
    val voice: VoiceInfo? = null,
    // Generic file attachment.
    val file: ChatFileInfo? = null,
) {
    // A message with an `audio/*` media type counts as voice unless it carries a file attachment.
    val isVoice: Boolean get() = file == null && mediaType?.startsWith("audio/") == true
}
