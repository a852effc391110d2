/*
 * Replaces a Compose list state with the current user's stream blocks fetched from the API.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.UserSuggestion

internal suspend fun runSuspend(api: PickleApi, state: MutableState<List<UserSuggestion>>) {
    // A failed request leaves the existing list untouched, and no error is shown.
    runCatching { api.myStreamBlocks().requireData() }
        .onSuccess { ignored -> state.value = ignored }
}
