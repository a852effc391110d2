/*
 * Asks the voice API to set a participant's server mute to the opposite of its known state,
 * telling the user when the call fails.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.shared.data.network.VoiceCall
import com.belvalor.shared.data.network.VoiceParticipantDto
import kotlinx.coroutines.CoroutineScope

internal class ServerMuteToggle(
    private val voice: VoiceCallController,
    private val serverId: Long,
    private val channelId: Long,
    private val participant: VoiceParticipantDto,
    private val controller: AppController,
    private val viewModel: AppViewModel,
) {
    /**
     * The new value is derived from the participant object passed in: serverMuted true sends
     * false.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Flips the participant's server mute; a failed call shows a localized notice.
        val result = voice.voiceApi.serverMute(serverId, channelId, participant.userId, !participant.serverMuted)
        // Only VoiceCall.Failed is reported; every other result stays silent.
        if (result is VoiceCall.Failed) {
            controller.showToast(viewModel.pickByLanguage("Не получилось: нет прав на этого участника", "Could not: you cannot act on this member", "Nicht möglich: keine Rechte für dieses Mitglied"))
        }
    }
}
