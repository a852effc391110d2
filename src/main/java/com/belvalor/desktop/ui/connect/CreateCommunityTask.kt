/*
 * Sends a create-community request built from the form's state fields and writes the outcome back
 * into shared UI state. On success it refreshes the chat data, opens the new community and calls
 * onCreated. On failure it stores a localized message in `error`.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.CreateCommunityRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class CreateCommunityTask(
    val viewModel: AppViewModel,
    val name: MutableState<String>,
    val description: MutableState<String>,
    val address: MutableState<String>,
    val controller: AppController,
    val onCreated: () -> Unit,
    val error: MutableState<String?>,
    val creating: MutableState<Boolean>
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        // runCatching captures any exception from the request or from requireData, so a failure
        // becomes error text instead of propagating to the caller.
        val outcome = runCatching {
            val api = viewModel.apiClient.api
            // Name and description are trimmed before sending; the address is sent as entered.
            val request = CreateCommunityRequest(name.value.trim(), description.value.trim(), address.value)
            val response = api.createCommunity(request)
            response.requireData()
        }
        outcome.onSuccess { community ->
            controller.chat.refresh()
            controller.openCommunity(community.id)
            onCreated()
        }
        outcome.exceptionOrNull()?.let { failure ->
            error.value = failure.userFacingMessage(viewModel.language)
        }
        // Runs after both the success and failure paths, so the busy flag clears either way.
        creating.value = false
    }
}
