/*
 * Holds voice channel settings; only name and user limit have no defaults.
 */
package com.belvalor.shared.data.network

data class VoiceChannelRequest(
    val name: String,
    val userLimit: Int,
    val joinMuted: Boolean = false,
    val defaultVolume: Int = 100,
)
