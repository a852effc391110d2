/*
 * Deletes one invite of the chat's community and, if the call returns without throwing, reloads
 * the invite list into invitesState.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityInvite
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

internal class DeleteInviteCoroutine(
    private val api: PickleApi,
    private val chat: CommunityChatViewModel,
    private val invite: CommunityInvite,
    private val invitesState: MutableState<List<CommunityInvite>>
) {
    suspend fun run(scope: CoroutineScope) {
        // A thrown error is absorbed by runCatching, so no toast is shown and the list is not
        // reloaded.
        runCatching {
            api.deleteCommunityInvite(chat.communityId, invite.id)
        }.onSuccess {
            loadInvites(api, chat, invitesState)
        }
    }
}
