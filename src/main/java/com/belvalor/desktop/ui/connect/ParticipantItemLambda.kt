/*
 * Renders one participant row in a lazy voice list. From VoiceUiState it works out whether the
 * participant is speaking, whether they are the local user, whether they are selected and which
 * volume applies. A click toggles the shared selection state through SelectParticipantAction.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.call.VoiceUiState
import com.belvalor.shared.data.network.VoiceParticipantDto

internal class ParticipantItemLambda(
  private val list: List<VoiceParticipantDto>,
  private val app: AppController,
  private val voiceState: VoiceUiState,
  private val state: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
      val dto = list[i]
        // Speaking is tracked by session key, not by user id.
        val speaking = dto.sessionKey in voiceState.speaking

        val local = dto.userId == app.user.userId
        val selected = state.value == dto.userId
        // A per-user volume, when one is set, overrides the general peer volume.
        val personalVol = voiceState.userVolumes[dto.userId] ?: voiceState.peerVolume
        // animateItem needs the LazyItemScope receiver, which is why it is called inside
        // with(scope).
        ParticipantRow(
            app = app,
            dto = dto,
            speaking = speaking,
            local = local,
            selected = selected,
            personalVol = personalVol,
            canManage = voiceState.canManage,
            communityId = voiceState.communityId,
            channelId = voiceState.channelId,
            modifier = with(scope) { Modifier.animateItem() },
            onClick = remember(dto){ SelectParticipantAction(dto, state) }
        )
    }
}
