/*
 * Holds a voice channel id and its participant list, which may be null.
 */
package com.belvalor.shared.data.network

data class VoiceHeartbeatResponse(
    val channelId: Long = 0,
    val participants: List<VoiceParticipantDto>? = null
)
