/*
 * Holds one community chat message as an immutable value: sender details, optional media, a reply,
 * reactions and forwarding data, plus two derived flags.
 */
package com.belvalor.shared.data.network

/**
 * Every field has a default, so a message can be built from only the fields a caller has.
 */
data class CommunityMessage(
    val id: Long = 0,
    val communityId: Long = 0,
    val senderId: String? = null,
    val senderName: String = "",
    val senderUsername: String = "",
    val senderAvatarId: String = "",
    val senderAvatarUri: String? = null,
    val senderAvatarFrameId: String = "pickle_neon",
    val senderRole: String = "",
    val senderRoleName: String = "",
    val senderRoleColor: String = "",
    val body: String = "",
    val mediaUri: String? = null,
    val mediaType: String? = null,
    val thumbnailUri: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val systemEvent: String = "",
    val systemActor: String = "",
    val systemTarget: String = "",
    val pinned: Boolean = false,
    val isMine: Boolean = false,
    val replyTo: CommunityReplyRef? = null,
    val reactions: List<CommunityReaction> = emptyList(),
    val myReaction: String = "",
    val createdAt: String = "",
    val editedAt: String? = null,
    val readCount: Int = 0,
    val topicId: Long? = null,
    val channelPost: CommunityChannelPostRef? = null,
    val forwardedFrom: DirectForwardReference? = null,
    val voice: VoiceInfo? = null
) {
    /**
     * True when systemEvent has any non-whitespace text; an empty or blank value means an ordinary
     * message.
     */
    val isSystem: Boolean get() = systemEvent.isNotBlank()
    /**
     * The match is exact, so a null or differently cased mediaType gives false.
     */
    val isVoice: Boolean get() = mediaType == "voice"
}
