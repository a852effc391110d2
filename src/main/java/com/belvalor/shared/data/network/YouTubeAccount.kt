package com.belvalor.shared.data.network

// The caller's YouTube connection and settings.
data class YouTubeAccount(
    val connected: Boolean = false,
    val channelId: String = "",
    val channelTitle: String = "",
    val channelAvatarUrl: String = "",
    val settings: YouTubeSettings = YouTubeSettings(),
    val configured: Boolean = false,
    val watermarkApplied: Boolean = false,
    val watermarkError: String = ""
)
