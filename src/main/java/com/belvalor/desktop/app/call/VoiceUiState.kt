/*
 * Holds one immutable snapshot of the voice panel: the channel session, the direct call, each
 * side's link, mute flags, and maps keyed by user for volume, speaking and levels.
 */
package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.VoiceParticipantDto

data class VoiceUiState(
    val sharingScreen: Boolean = false,
    val watching: String = "",
    val communityId: Long = 0,
    val channelId: Long = 0,
    val channelName: String = "",
    val sessionKey: String = "",
    val participants: List<VoiceParticipantDto> = emptyList(),
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val connecting: Boolean = false,
    val callId: Long = 0L,
    val myLink: String = "connecting",
    val peerLink: String = "connecting",
    val media: String = "",
    val peerMuted: Boolean = false,
    val peerDeafened: Boolean = false,
    val beatOkAt: Long = 0L,
    val talkingSince: Long = 0L,
    val peerVolume: Float = 1f,
    val serverMuted: Boolean = false,
    val canManage: Boolean = false,
    val panelOpen: Boolean = false,
    val userVolumes: Map<String, Float> = emptyMap(),
    val speaking: Set<String> = emptySet(),
    val spokeAt: Map<String, Long> = emptyMap(),
    val levels: Map<String, Float> = emptyMap(),
) {
    /**
     * A session needs a non-blank sessionKey, so whitespace does not count as a session.
     */
    val hasSession: Boolean get() = sessionKey.isNotBlank()
    /**
     * The default callId of 0 means there is no call.
     */
    val hasCall: Boolean get() = callId > 0
    /**
     * This is true only when both myLink and peerLink are exactly "connected"; the defaults of
     * "connecting" make it false.
     */
    val isConnected: Boolean get() = myLink == "connected" && peerLink == "connected"
}
