/*
 * Sends a ban for one voice participant through the voice API and reports the outcome as a toast
 * chosen by language.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.shared.data.network.VoiceBanRequest
import com.belvalor.shared.data.network.VoiceParticipantDto
import kotlinx.coroutines.CoroutineScope

internal class BanParticipant(
    private val voice: VoiceCallController,
    private val serverId: Long,
    private val participant: VoiceParticipantDto,
    private val permanent: Boolean,
    private val duration: Long,
    private val reason: Int,
    private val controller: AppController,
    private val viewModel: AppViewModel,
) {
    /**
     * The channel is read from voice.state at call time; duration 30 with permanent false sends
     * minutes = 30, while permanent sends 0 whatever duration holds.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // A permanent ban is sent with a duration of 0.
        val result = voice.voiceApi.ban(serverId, VoiceBanRequest(userId = participant.userId, channelId = voice.state.channelId, minutes = if (permanent) 0 else duration.toInt()))
        // Only a VoiceCall.Ok result counts as success; any other result shows the failure text.
        controller.showToast(if (result is com.belvalor.shared.data.network.VoiceCall.Ok) viewModel.pickByLanguage("Запрет сохранён", "Ban saved", "Sperre gespeichert") else viewModel.pickByLanguage("Не получилось запретить", "Could not ban", "Sperren fehlgeschlagen"))
    }
}
