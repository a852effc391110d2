/*
 * Saves a content item through the API and reports the result to the UI. A null dto creates new
 * content; otherwise the same request updates the item with the dto's id.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SaveContentRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

class PublishContentCoroutine(
    private val dto: ContentItemDto?,
    private val api: PickleApi,
    private val request: SaveContentRequest,
    private val controller: AppController,
    private val viewModel: AppViewModel,
    private val onSaved: Function1<ContentItemDto, Unit>,
    private val errorState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        // runCatching sends any thrown error, including one from requireData, to onFailure. The
        // toast and onSaved run only when requireData returns a saved item.
        runCatching {
            val response = if (dto == null) {
                api.createContent(request)
            } else {
                api.updateContent(dto.id, request)
            }
            response.requireData()
        }.onSuccess { saved ->
            controller.showToast(
                viewModel.pickByLanguage(
                    "Публикация отправлена на проверку",
                    "Sent for review",
                    "Zur Prüfung gesendet",
                )
            )
            onSaved(saved)
        }.onFailure { throwable ->
            errorState.value = throwable.userFacingMessage(viewModel.language)
        }
        // This runs after either branch, so enabledState is reset to false whether the save
        // succeeded or failed.
        enabledState.value = false
    }

}
