/*
 * Creates or updates a voice channel for the current community, shows a localized toast when the
 * call reports failure, and then resets the editing state. It is a suspend function on a coroutine
 * scope, launched by whoever owns the saving, selection and reload states.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.VoiceCall
import com.belvalor.shared.data.network.VoiceChannelDto
import com.belvalor.shared.data.network.VoiceChannelRequest

internal class SaveChannelJob(
    private val dto: VoiceChannelDto?,
    private val voiceCallController: VoiceCallController,
    private val communityChatViewModel: CommunityChatViewModel,
    private val request: VoiceChannelRequest,
    private val appController: AppController,
    private val appViewModel: AppViewModel,
    private val savingState: MutableState<Boolean>,
    private val selectedChannel: MutableState<VoiceChannelDto?>,
    private val reloadCount: MutableState<Int>
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // A null dto means a new channel; otherwise the existing channel's id selects the one to
        // update.
        val result = if (dto == null) voiceCallController.voiceApi.create(communityChatViewModel.communityId, request)
        else voiceCallController.voiceApi.update(communityChatViewModel.communityId, dto.id, request)
        if (result is VoiceCall.Failed) {
            appController.showToast(appViewModel.pickByLanguage(
                "Не получилось сохранить канал", "Could not save the channel", "Kanal konnte nicht gespeichert werden"
            ))
        }
        // Reached after both outcomes, so the saving flag clears and the list reloads even when
        // the save failed.
        savingState.value = false; selectedChannel.value = null; reloadCount.value = reloadCount.value + 1
    }
}
