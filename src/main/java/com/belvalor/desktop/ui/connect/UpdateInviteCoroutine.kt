/*
 * Toggles an invite's disabled flag on the server, then reloads the invite list on success or
 * shows a localized toast on failure.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityInvite
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.UpdateCommunityInviteRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class UpdateInviteCoroutine(
    private val api: PickleApi,
    private val chat: CommunityChatViewModel,
    private val invite: CommunityInvite,
    private val invitesState: MutableState<List<CommunityInvite>>,
    private val controller: AppController,
    private val appViewModel: AppViewModel
) {
    suspend fun run(scope: CoroutineScope) {
        runCatching {
            // The request carries the opposite of the invite's current flag: an invite with
            // disabled = true is sent false, which re-enables it.
            api.updateCommunityInvite(
                chat.communityId,
                invite.id,
                UpdateCommunityInviteRequest(!invite.disabled)
            ).requireData()
        }.onSuccess {
            // invitesState is only changed through loadInvites here; the local invite object keeps
            // its old flag.
            loadInvites(api, chat, invitesState)
        }.onFailure {
            controller.showToast(it.userFacingMessage(appViewModel.language))
        }
    }
}
