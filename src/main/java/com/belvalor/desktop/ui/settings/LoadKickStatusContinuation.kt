/*
 * Loads the Kick status into a Compose state when the request succeeds.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.KickStatus
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal suspend fun runSuspend(api: PickleApi, state: MutableState<KickStatus?>) {
    // On failure the state keeps its prior value, which may still be null.
    runCatching { api.kickStatus().requireData() }
        .onSuccess { status -> state.value = status }
}
