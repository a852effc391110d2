/*
 * Adds one user to a community through the API and, on success, records that user's ID in a shared
 * Compose state set; any exception from the call or from requireSuccess is shown to the user as a
 * toast in the app's language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

internal class AddCommunityMemberAction(
    private val app: AppViewModel,
    private val community: CommunityChatViewModel,
    private val profile: UserProfile,
    private val state: MutableState<Set<String>>,
    private val appController: AppController,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching {
            app.apiClient.api.addCommunityMember(community.communityId, profile.userId).requireSuccess()
        }.onSuccess {
            // Assigning a new set, not mutating the old one, gives Compose a new value to observe;
            // re-adding an existing ID leaves the contents unchanged.
            state.value = state.value + profile.userId
        }.onFailure { e ->
            appController.showToast(e.userFacingMessage(app.language))
        }
    }
}
