/*
 * Removes a stream block on the server and mirrors the change in the Compose list, or shows a
 * localized toast on failure.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserSuggestion

internal suspend fun runSuspend(
    api: PickleApi,
    suggestion: UserSuggestion,
    state: MutableState<List<UserSuggestion>>,
    appController: AppController,
    appViewModel: AppViewModel,
) {
    runCatching { api.removeMyStreamBlock(suggestion.userId).requireSuccess() }
        .onSuccess { state.value = state.value - suggestion }
        .onFailure { appController.showToast(it.userFacingMessage(appViewModel.language)) }
}
