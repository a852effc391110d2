package com.belvalor.shared.data.network

// ── A member's community permissions ──
data class CommunityPermissions(
    val sendText: Boolean = true,
    val sendPhotos: Boolean = true,
    val sendVideos: Boolean = true,
    val sendGifs: Boolean = true,
    val sendVoice: Boolean = true,
    val addMembers: Boolean = false,
    val pinMessages: Boolean = false,
    val editProfile: Boolean = false,
    val voiceJoin: Boolean = true,
    val voiceSpeak: Boolean = true,
)
