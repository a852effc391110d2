/*
 * Deletes one content item through the API, then runs the caller's callback.
 */
package com.belvalor.desktop.ui.servers

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage

internal class DeleteContentAction(
    private val dto: ContentItemDto,
    private val api: PickleApi,
    private val onDeleted: () -> Unit,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        // Anything thrown by the request or by requireSuccess is caught and shown as a toast in
        // the app's language; onDeleted runs only when neither throws.
        runCatching { api.deleteContent(dto.id).requireSuccess() }
            .onSuccess { onDeleted() }
            .onFailure { controller.showToast(it.userFacingMessage(appViewModel.language)) }
    }
}
