/*
 * Creates or updates one community role from the editor's title, content and tag states. run
 * builds a single CommunityRoleRequest, then calls createCommunityRole when role.id is 0 and
 * updateCommunityRole otherwise. requireData sits inside runCatching, so its exceptions also count
 * as a failure. On success selectedRole is cleared and loadRoles gets the roles and roleNames
 * states; on failure the error's userFacingMessage is shown as a toast.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityRole
import com.belvalor.shared.data.network.CommunityRoleRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class SaveRoleAction(
    private val role: CommunityRole,
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val tagsState: MutableState<Set<String>>,
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val selectedRole: MutableState<CommunityRole?>,
    private val roles: MutableState<List<CommunityRole>>,
    private val roleNames: MutableState<List<String>>,
    private val controller: AppController,
    private val app: AppViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
    // Title and content are trimmed, so "  Mods " is sent as "Mods". The icon is copied unchanged
    // from the role, and the tag set is turned into a list.
    val request = CommunityRoleRequest(
        titleState.value.trim(),
        contentState.value.trim(),
        role.icon,
        tagsState.value.toList(),
    )
    val result = runCatching {
        // A role with id 0 has not been created on the server yet
        if (role.id == 0L) {
            api.createCommunityRole(viewModel.communityId, request).requireData()
        } else {
            api.updateCommunityRole(viewModel.communityId, role.id, request).requireData()
        }
    }
    result.onSuccess {
        selectedRole.value = null; loadRoles(api, viewModel, roles, roleNames)
    }
    result.onFailure { error ->
        controller.showToast(error.userFacingMessage(app.language))
    }
    }
}
