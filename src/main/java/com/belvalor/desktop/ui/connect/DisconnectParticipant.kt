/*
 * Removes one participant from a voice channel through the voice API.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.shared.data.network.VoiceParticipantDto
import kotlinx.coroutines.CoroutineScope

internal class DisconnectParticipant(
    private val voice: VoiceCallController,
    private val serverId: Long,
    private val channelId: Long,
    private val participant: VoiceParticipantDto,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The returned result isn't inspected, so no feedback follows either way.
        voice.voiceApi.disconnect(serverId, channelId, participant.userId)
    }
}
