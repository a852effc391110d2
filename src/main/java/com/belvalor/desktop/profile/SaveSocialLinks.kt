package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.SocialLinksRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.withSafeCollections

internal class SaveSocialLinks(
    private val viewModel: AppViewModel,
    private val links: MutableState<Map<String, String>>,
    private val controller: AppController,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun startSave() {
        runCatching {
            viewModel.apiClient.api.updateSocialLinks(
                SocialLinksRequest(links.value.mapValues { it.value.trim() }),
            ).requireData()
        }.onSuccess {
            // The profile returned by the server is passed on before onDone, so the caller sees
            // updated links.
            controller.onProfileLoaded(it.withSafeCollections())
            onDone()
        }.onFailure { error ->
            errorState.value = error.userFacingMessage(viewModel.language)
        }
        // Reached after success or a caught failure; onDone runs only on success, errorState is
        // set only on failure.
        savingState.value = false
    }
}
