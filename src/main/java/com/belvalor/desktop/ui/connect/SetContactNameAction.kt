/*
 * Saves a new display name for the contact of a direct chat thread. On success it stores the
 * returned names in ContactNames, refreshes the thread and the chat list, then calls onDone. On
 * failure it writes a localized message to errorState instead of throwing.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.net.ContactNames
import com.belvalor.shared.data.network.SetContactNameRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

/** Sets a contact name (ContactNames) via PickleApi; refreshes only on success. */
internal class SetContactNameAction(
    private val appViewModel: AppViewModel,
    private val directChatViewModel: DirectChatViewModel,
    private val nameState: MutableState<String>,
    private val appController: AppController,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String>,
) : SuspendingCommand {
    override suspend fun runSuspend() {
        runCatching {
            // The trimmed name goes to the thread's id, and whatever requireData returns becomes
            // resp for the success branch.
            val resp = appViewModel.apiClient.api.setContactName(directChatViewModel.threadId, SetContactNameRequest(nameState.value.trim())).requireData()
            resp
        }.onSuccess { resp ->
            ContactNames.save(resp.names ?: emptyList())
            // This runs after ContactNames.save, so both refreshes see the saved names; a null
            // names list is saved as an empty list.
            directChatViewModel.refresh()
            appController.chat.refresh()
            // onDone is reached only on success; a failure changes only errorState.
            onDone()
        }.onFailure { e -> errorState.value = e.userFacingMessage(appViewModel.language) }
    }
}
