package com.belvalor.shared.domain.model

/** A YouTube live broadcast and its current state. */
data class YouTubeStreamSession(
    val liveStreamId: Long = 0L,
    val broadcastId: String = "",
    val watchUrl: String = "",
    val status: String = "prepared",
    val lastError: String? = null
)
