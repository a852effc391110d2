/*
 * Describes one participant's identity, session key, mute, deafen and server-mute flags, device,
 * join time, display names, avatar and screen-sharing state; only joinedAt and avatarUri can be
 * null.
 */
package com.belvalor.shared.data.network

data class VoiceParticipantDto(
    val userId: String = "",
    val sessionKey: String = "",
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val serverMuted: Boolean = false,
    val device: String = "",
    val joinedAt: String? = null,
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val avatarId: String = "",
    val avatarFrameId: String = "",
    val sharingScreen: Boolean = false
)
