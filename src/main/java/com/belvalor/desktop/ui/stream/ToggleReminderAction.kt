/*
 * Toggles a stream's reminder on the server, calling unremindStream when the stream is already
 * reminded and remindStream otherwise. The returned stream goes to onResult on success, while a
 * failure shows a toast built from the error and the app language.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.LiveStream
import kotlinx.coroutines.CoroutineScope

/** [StreamsScreen]：设置提醒 / 取消提醒。 */
internal class ToggleReminderAction(
    val onResult: (LiveStream) -> Unit,
    val stream: LiveStream,
    val api: PickleApi,
    val appController: AppController,
    val appViewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching turns a thrown error into a failed Result, so only one of the two handlers
        // below runs.
        val result = kotlin.runCatching {
            if (stream.reminded) {
                api.unremindStream(stream.id).requireData()
            } else {
                api.remindStream(stream.id).requireData()
            }
        }
        result.onSuccess(onResult)
        result.exceptionOrNull()?.let {
            appController.showToast(it.userFacingMessage(appViewModel.language))
        }
    }
}
