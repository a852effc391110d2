/*
 * Deletes one community role on the server, addressed by the view model's communityId and the
 * role's id. Only after that call returns without throwing does it pass the roles and roleNames
 * states to loadRoles.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityRole
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

internal class DeleteRoleAction(
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val role: CommunityRole,
    private val roles: MutableState<List<CommunityRole>>,
    private val roleNames: MutableState<List<String>>,
) {
    suspend fun run(scope: CoroutineScope) {
    val result = runCatching {
        api.deleteCommunityRole(viewModel.communityId, role.id)
    }
    result.onSuccess { loadRoles(api, viewModel, roles, roleNames) }
    }
}
