/*
 * Works out a voice channel's occupancy text and whether it is full from its user limit and
 * participant list, and picks out the other participants.
 */
package com.belvalor.shared.data.network

/**
 * Small voice helper rules.
 */
object VoiceRules {
    const val MAX_USER_LIMIT = 99
    const val HEARTBEAT_MILLIS = 15_000L
    const val RETRY_LISTEN_MILLIS = 1_500L
    const val MAX_LISTEN_RETRIES = 6

    fun occupancy(channel: VoiceChannelDto): String {
        val participantCount = channel.participants.orEmpty().size
        // A limit of zero or less means unlimited, so 3 participants show as "3" rather than "3 /
        // 0".
        return if (channel.userLimit > 0) "$participantCount / ${channel.userLimit}" else participantCount.toString()
    }

    fun isFull(channel: VoiceChannelDto): Boolean {
        return channel.userLimit > 0 && channel.participants.orEmpty().size >= channel.userLimit
    }

    fun others(participants: List<VoiceParticipantDto>, mySessionKey: String): List<VoiceParticipantDto> {
        // Drops participants with blank session keys and the caller's own session.
        return participants.filter { it.sessionKey.isNotBlank() && it.sessionKey != mySessionKey }
    }
}
