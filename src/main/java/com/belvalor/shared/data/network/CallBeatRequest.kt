package com.belvalor.shared.data.network

/** Call heartbeat carrying the caller's own link, media and audio state. */
data class CallBeatRequest(
    val link: String,
    val media: String,
    val sound: Boolean,
    val muted: Boolean = false,
    val deafened: Boolean = false,
)
