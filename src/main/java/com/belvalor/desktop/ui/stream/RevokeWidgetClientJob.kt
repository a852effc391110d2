/*
 * Revokes one widget client by its id and replaces the held settings with the server's response.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.StreamWidgetClient
import com.belvalor.shared.data.network.StreamWidgetSettings
import com.belvalor.shared.data.network.requireData

internal suspend fun revokeWidgetClient(
    api: PickleApi,
    client: StreamWidgetClient,
    settingsState: MutableState<StreamWidgetSettings?>,
) {
    // On failure nothing is stored or shown, so settingsState keeps its prior value.
    runCatching {
        api.revokeStreamWidgetClient(client.id).requireData()
    }.onSuccess { settings ->
        settingsState.value = settings
    }
}
