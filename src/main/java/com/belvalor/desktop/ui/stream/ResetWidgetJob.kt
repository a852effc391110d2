/*
 * Asks the server to reset the widget and stores the settings it returns.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.StreamWidgetSettings
import com.belvalor.shared.data.network.requireData

internal suspend fun resetWidget(
    api: PickleApi,
    settingsState: MutableState<StreamWidgetSettings?>,
) {
    // Any failure is swallowed with no toast, leaving settingsState at its prior value.
    runCatching {
        api.resetStreamWidget().requireData()
    }.onSuccess { settings ->
        settingsState.value = settings
    }
}
