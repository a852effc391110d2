/*
 * Unblocks a user on the server, then removes that suggestion from the Compose list; any error
 * becomes a toast in the current language.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserSuggestion

internal suspend fun unblockUser(
    api: PickleApi,
    suggestion: UserSuggestion,
    state: MutableState<List<UserSuggestion>>,
    appController: AppController,
    appViewModel: AppViewModel,
) {
    // Only the user ID is sent, but the local removal matches the whole suggestion by equals.
    runCatching { api.unblockUser(suggestion.userId).requireSuccess() }
        .onSuccess { state.value = state.value - suggestion }
        .onFailure { appController.showToast(it.userFacingMessage(appViewModel.language)) }
}
