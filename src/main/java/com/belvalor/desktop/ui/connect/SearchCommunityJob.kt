/*
 * Resolves a parsed username to a community through the API. On success it calls the callback and
 * opens that community, with no chat refresh as invite acceptance does. On failure it stores the
 * error's localized message.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

/**
 * Looks up a community by username and opens it.
 */
private object SearchCommunityJob {
    suspend fun run(
        api: PickleApi,
        reference: InviteLinkParser.InviteReference.Name,
        onFinally: () -> Unit,
        controller: AppController,
        appViewModel: AppViewModel,
        errorText: MutableState<String?>,
        loading: MutableState<Boolean>,
    ) {
        runCatching {
            api.communityByUsername(reference.username).requireData()
        }.onSuccess { community ->
            onFinally()
            controller.openCommunity(community.id)
        }.onFailure { error ->
            errorText.value = error.userFacingMessage(appViewModel.language)
        }
        // Reset after both outcomes.
        loading.value = false
    }
}
