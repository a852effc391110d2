/*
 * Holds a voice session key with mute and deafen flags, both false by default.
 */
package com.belvalor.shared.data.network

data class VoiceSessionRequest(
    val sessionKey: String,
    val muted: Boolean = false,
    val deafened: Boolean = false,
)
