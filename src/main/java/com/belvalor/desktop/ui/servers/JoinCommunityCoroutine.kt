/*
 * Joins a world community through the API, then on success marks the user as a member, saves the
 * joined chat to local settings and shows a localized toast; on failure it shows an error toast
 * instead.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.WorldCommunityDto
import com.belvalor.shared.data.network.requireData

private suspend fun joinCommunity(
    viewModel: AppViewModel,
    roomId: String,
    app: AppController,
    item: WorldCommunityDto,
    member: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    runCatching { viewModel.apiClient.api.joinWorldCommunity(roomId).requireData() }
        .onSuccess { joined ->
            member.value = true
            // Saves the community returned by the server, not the passed-in item.
            WorldChatUtils.addCommunityChat(viewModel.settingsStore, joined)
            app.showToast(
                viewModel.pickByLanguage(
                    "Ты в сообществе «${item.communityName}»",
                    "You joined “${item.communityName}”",
                    "Du bist jetzt in „${item.communityName}“"
                )
            )
        }
        .onFailure {
            app.showToast(viewModel.pickByLanguage("Не получилось вступить", "Could not join", "Beitritt fehlgeschlagen"))
        }
    // Reached after either outcome, so busy is cleared whether the join succeeded or failed.
    busy.value = false
}
