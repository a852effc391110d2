/*
 * Lifts a member's ban in the current community. When requireSuccess passes, it hands the shared
 * bans and loading states to fetchMembers to refresh them. An exception from the call or from
 * requireSuccess becomes a toast in the app's current language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityBan
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class UnbanMemberAction(
    private val api: PickleApi,
    private val communityChat: CommunityChatViewModel,
    private val ban: CommunityBan,
    private val bansState: MutableState<List<CommunityBan>>,
    private val loadingState: MutableState<Boolean>,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Only the banned user's id is sent, and bansState is not edited here.
        runCatching { api.unbanCommunityMember(communityChat.communityId, ban.userId).requireSuccess() }
            .onSuccess {
                // The ban list changes only through this refetch, not by removing the entry
                // locally.
                fetchMembers(api, communityChat, bansState, loadingState)
            }
            .onFailure { e ->
                controller.showToast(e.userFacingMessage(appViewModel.language))
            }
    }

}
