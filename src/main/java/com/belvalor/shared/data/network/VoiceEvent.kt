package com.belvalor.shared.data.network

/**
 * A voice push event, decoded by [VoiceEvents.parse] from a `type=event` frame
 * carrying a JSON-encoded payload string.
 */
sealed interface VoiceEvent {
    /** Participants of one voice channel. */
    data class State(
        val communityId: Long,
        val channelId: Long,
        val participants: List<VoiceParticipantDto>,
    ) : VoiceEvent

    /** The voice channels of a community changed. */
    data class Channels(val communityId: Long) : VoiceEvent

    /** A session was moved, with the given reason. */
    data class Moved(val sessionKey: String, val reason: String) : VoiceEvent
}
