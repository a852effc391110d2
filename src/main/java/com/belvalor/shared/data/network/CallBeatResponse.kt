package com.belvalor.shared.data.network

/** Heartbeat answer: the peer's last-known call state. */
data class CallBeatResponse(
    val peerLink: String = "connecting",
    val peerMedia: String? = null,
    val peerMuted: Boolean = false,
    val peerDeafened: Boolean = false,
)
