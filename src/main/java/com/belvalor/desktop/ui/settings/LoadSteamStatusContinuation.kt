/*
 * Loads the Steam status into a Compose state when the request succeeds.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SteamStatus
import com.belvalor.shared.data.network.requireData

internal suspend fun runSuspend(api: PickleApi, state: MutableState<SteamStatus?>) {
    // Any exception is caught here and ignored, leaving the state at its previous value.
    runCatching { api.steamStatus().requireData() }
        .onSuccess { status -> state.value = status }
}
