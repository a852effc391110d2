/*
 * Creates a community invite from the entered name and description. On success it clears the name
 * field and reloads the invite list, and on failure it shows a toast in the app's current
 * language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityInvite
import com.belvalor.shared.data.network.CreateCommunityInviteRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class CreateInviteCoroutine(
    private val api: PickleApi,
    private val chat: CommunityChatViewModel,
    private val nameState: MutableState<String>,
    private val descState: MutableState<String>,
    private val invitesState: MutableState<List<CommunityInvite>>,
    private val controller: AppController,
    private val appViewModel: AppViewModel
) {
    suspend fun run(scope: CoroutineScope) {
        runCatching {
            // The name is trimmed before sending and the description is sent as typed; anything
            // thrown here, including by requireData, goes to onFailure instead of escaping run.
            api.createCommunityInvite(
                chat.communityId,
                CreateCommunityInviteRequest(
                    nameState.value.trim(),
                    descState.value
                )
            ).requireData()
        }.onSuccess {
            // Only the name is cleared; the description keeps its text for the next invite.
            nameState.value = ""
            loadInvites(api, chat, invitesState)
        }.onFailure {
            controller.showToast(it.userFacingMessage(appViewModel.language))
        }
    }
}
