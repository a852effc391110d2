/*
 * Pairs a stream widget under the trimmed title, then stores the returned settings and clears the
 * title, or shows a toast in the viewer's language on failure.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.StreamWidgetPairRequest
import com.belvalor.shared.data.network.StreamWidgetSettings
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

internal suspend fun pairWidget(
    api: PickleApi,
    titleState: MutableState<String>,
    settingsState: MutableState<StreamWidgetSettings?>,
    controller: AppController,
    viewModel: AppViewModel,
) {
    runCatching {
        // Trimming means surrounding spaces never reach the server, so "  Main  " is sent as
        // "Main".
        api.pairStreamWidget(StreamWidgetPairRequest(titleState.value.trim())).requireData()
    }.onSuccess { settings ->
        settingsState.value = settings
        // The title is cleared only after success, so a failed attempt keeps the typed text.
        titleState.value = ""
    }.onFailure { error ->
        controller.showToast(error.userFacingMessage(viewModel.language))
    }
}
