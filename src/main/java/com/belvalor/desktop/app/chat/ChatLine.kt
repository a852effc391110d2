package com.belvalor.desktop.app.chat

import com.belvalor.desktop.net.StickerCache
import com.belvalor.shared.data.network.ChatFileInfo
import com.belvalor.shared.data.network.CommunityChannelPostRef
import com.belvalor.shared.data.network.DirectForwardReference
import com.belvalor.shared.data.network.DirectMessageGift
import com.belvalor.shared.data.network.DirectMessageWorldInvite
import com.belvalor.shared.data.network.MessageCallDto
import com.belvalor.shared.data.network.VoiceInfo

/**
 * A single rendered message in a conversation. Plain immutable data.
 */
data class ChatLine(
    val id: Long,
    val senderId: String = "",
    val senderName: String = "",
    /** Sender's @username. */
    val senderUsername: String = "",
    /** The sender's stored avatar descriptor. */
    val senderAvatar: String? = null,
    /**
     * The sender's cosmetic avatar-frame key, drawn round the avatar. Empty ⇒ no frame.
     */
    val senderFrame: String = "",
    /**
     * Name of the sender's role, shown beside the name. Empty ⇒ no role.
     */
    val roleName: String = "",
    /** The role's colour string; empty ⇒ default. */
    val roleColor: String = "",
    val mine: Boolean = false,
    val text: String = "",
    /**
     * Inline media fields; the media checks below only consult them when no [file] is attached.
     */
    val mediaUri: String? = null,
    val mediaType: String? = null,
    val thumbnail: String? = null,
    /** Media dimensions. */
    val width: Int = 0,
    val height: Int = 0,
    val createdAt: String = "",
    /** Time of an in-place edit ("edited" marker); null when never edited. */
    val editedAt: String? = null,
    /** Read/seen state of this message. */
    val read: Boolean = false,
    val readCount: Int = 0,
    /** A quoted reply this message carries; null when it replies to nothing. */
    val quote: Quote? = null,
    /** The original sender/attribution when this message was forwarded. */
    val forwardedFrom: DirectForwardReference? = null,
    /** Reactions to this message. */
    val reactions: List<LineReaction> = emptyList(),
    /** The signed-in user's own reaction emoji ("" when they didn't react). */
    val myReaction: String = "",
    /** DM gift attachment, when this line is a gift card. */
    val gift: DirectMessageGift? = null,
    /**
     * A world invitation attached to this message, when the line is a world-invite card rather
     * than plain text. Null for an ordinary message.
     */
    val worldInvite: DirectMessageWorldInvite? = null,
    /**
     * Inline call-summary data when this line is a call history entry; null for an ordinary
     * message.
     */
    val call: MessageCallDto? = null,
    /** Attached voice-note metadata for audio lines. */
    val voice: VoiceInfo? = null,
    /**
     * Attached-file metadata for a user-uploaded file line; null for messages that carry no file.
     */
    val file: ChatFileInfo? = null,
    /**
     * Marks a **system event** line rather than a real sent message. Empty `systemEvent` ⇒ an
     * ordinary sent message (the default).
     */
    val systemEvent: String = "",
    /** systemEvent actor + target names. */
    val systemActor: String = "",
    val systemTarget: String = "",
    /**
     * Shared community-channel post metadata for channel-post lines; null otherwise.
     */
    val channelPost: CommunityChannelPostRef? = null,
    /**
     * Whether this message is currently pinned to its chat.
     */
    val pinned: Boolean = false,
    /**
     * The channel topic this line belongs to, or null when it belongs to none.
     */
    val topicId: Long? = null,
    /**
     * The server conversation id this line belongs to (DM *or* channel).
     */
    val conversationId: Long = 0,
    val state: SendStatus = SendStatus.Sent,
) {
    /** Whether [text] is a sticker tag. */
    fun isEmojiOnly(): Boolean = StickerCache.isStickerTag(text)

    /**
     * A system-event line that renders as a system card instead of a bubble; signalled by a
     * non-blank [systemEvent] marker.
     */
    fun hasSystemEvent(): Boolean = systemEvent.isNotBlank()

    /**
     * Because && binds tighter than ||, a non-null voice makes the line audio even when a file is
     * attached. The mediaType test ("voice" or any "audio/" type) applies only when file is null.
     * This property also excludes a line from isSentPlainText.
     */
    val isAudio: Boolean
        get() = voice != null || file == null && (mediaType == "voice" || (mediaType?.startsWith("audio/") == true))

    /**
     * This accepts the short tag "video" or any "video/" type. The mediaType != null check comes
     * first so that startsWith can run on a non-null value. A null mediaType, or any attached
     * file, always yields false.
     */
    val isVideo: Boolean
        get() = file == null && mediaType != null && (mediaType == "video" || mediaType.startsWith("video/"))

    /**
     * This is an exact match, not a prefix match: "gif" or "image/gif" only. A type string with
     * parameters appended, such as "image/gif;x=1", is not a GIF here, although it still counts as
     * isImage.
     */
    val isGif: Boolean
        get() = file == null && mediaType != null && (mediaType == "gif" || mediaType == "image/gif")

    /**
     * "image/gif" also starts with "image/", so a GIF line is both isGif and isImage. Code that
     * must tell them apart has to test isGif before isImage. Like the other media checks, this is
     * false whenever a file is attached, so an uploaded image is shown through its file metadata
     * instead.
     */
    val isImage: Boolean
        get() = file == null && mediaType != null && (mediaType == "photo" || mediaType.startsWith("image/"))

    /** An own, successfully sent message whose body is plain text. */
    fun isSentPlainText(): Boolean =
        mine &&
            !isEmojiOnly()
            && !hasSystemEvent()
            && gift == null
            && worldInvite == null
            && !isAudio
            && state == SendStatus.Sent
}
