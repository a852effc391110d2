/*
 * Saves a community's permission settings and reports the outcome as a toast. run reads each
 * MutableState's current value when it is called, builds a SetCommunityPermissionsRequest from
 * them and sends it for community.id. requireData runs inside runCatching too, so anything it
 * throws lands in the failure branch. On success the returned data goes to
 * viewModel.updateCommunity before reload, and a saved message is picked by app language. On
 * failure the error's userFacingMessage for app.language is shown.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.SetCommunityPermissionsRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class SavePermissionsAction(
    private val app: AppViewModel,
    private val community: Community,
    private val selected: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val archived: MutableState<Boolean>,
    private val deleted: MutableState<Boolean>,
    private val label: MutableState<String>,
    private val hidden: MutableState<Boolean>,
    private val disabled: MutableState<Boolean>,
    private val readOnly: MutableState<Boolean>,
    private val viewModel: CommunityChatViewModel,
    private val controller: AppController,
) {
    suspend fun run(scope: CoroutineScope) {
    val result = runCatching {
        // The arguments are positional, so their order must match the request's parameters.
        // Because of toIntOrNull, a label of "12" sends 12, while " 12" or "12a" sends 0.
        app.apiClient.api.setCommunityPermissions(
            community.id,
            SetCommunityPermissionsRequest(
                selected.value,
                expanded.value,
                visible.value,
                locked.value,
                pinned.value,
                archived.value,
                deleted.value,
                // A non-numeric entry is sent as 0
                label.value.toIntOrNull() ?: 0,
                hidden.value,
                disabled.value,
                readOnly.value,
            ),
        ).requireData()
    }
    result.onSuccess {
        viewModel.updateCommunity(it); viewModel.reload()
        controller.showToast(app.pickByLanguage("Сохранено", "Saved", "Gespeichert"))
    }
    result.onFailure { error ->
        controller.showToast(error.userFacingMessage(app.language))
    }
    }
}
