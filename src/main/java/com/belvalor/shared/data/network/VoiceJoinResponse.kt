/*
 * Bundles a session key, an optional channel and a joinMuted flag.
 */
package com.belvalor.shared.data.network

data class VoiceJoinResponse(
    val sessionKey: String = "",
    val channel: VoiceChannelDto? = null,
    val joinMuted: Boolean = false
)
