/*
 * Deletes a voice channel of the current community through the voice API, then clears the selected
 * channel and increments the reload counter so observers can refetch.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.VoiceChannelDto

internal class DeleteChannelJob(
    private val voiceCallController: VoiceCallController,
    private val communityChatViewModel: CommunityChatViewModel,
    private val dto: VoiceChannelDto,
    private val selectedChannel: MutableState<VoiceChannelDto?>,
    private val reloadCount: MutableState<Int>
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        voiceCallController.voiceApi.delete(communityChatViewModel.communityId, dto.id)
        // Runs only after delete returns; an exception from it leaves the selection and counter
        // unchanged.
        selectedChannel.value = null; reloadCount.value = reloadCount.value + 1
    }
}
