/*
 * Sends the current input text to the API as an invite code. On success it calls onAccepted, then
 * controller.chat.refresh(), then opens the returned community by id. On failure it stores the
 * error's localized message instead.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

/**
 * Redeems the current invite, refreshes the controller state and opens the joined community.
 */
private object AcceptInviteJob {
    suspend fun run(
        api: PickleApi,
        inputText: MutableState<String>,
        onAccepted: () -> Unit,
        controller: AppController,
        appViewModel: AppViewModel,
        errorText: MutableState<String?>,
        loading: MutableState<Boolean>,
    ) {
        val code = inputText.value
        runCatching {
            api.acceptCommunityInvite(code).requireData()
        }.onSuccess { community ->
            onAccepted()
            controller.chat.refresh()
            controller.openCommunity(community.id)
        }.onFailure { error ->
            errorText.value = error.userFacingMessage(appViewModel.language)
        }
        // This runs after either branch, so the loading flag resets whether the request succeeded
        // or failed.
        loading.value = false
    }
}
