/*
 * A click handler that launches a coroutine to flip the going status of one community event in the
 * current community. On success, the returned event replaces the entry with the same id in state,
 * leaving order and other entries untouched. On failure, a toast shows the error in the app's
 * language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SetEventGoingRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetEventGoingLauncher(
    private val scope: CoroutineScope,
    private val api: PickleApi,
    private val viewModel: CommunityChatViewModel,
    private val event: CommunityEvent,
    private val state: MutableState<List<CommunityEvent>>,
    private val controller: AppController,
    private val appModel: AppViewModel,
) : () -> Unit {
    override fun invoke(): Unit {
        // invoke returns at once; the request runs later in scope.
        scope.launch {
            val result = runCatching {
                api.setCommunityEventGoing(
                    viewModel.communityId,
                    event.id,
                    SetEventGoingRequest(!event.going)
                ).requireData()
            }
            if (result.isSuccess) {
                val saved = result.getOrThrow()
                // If no entry has the saved id, the list keeps the same contents.
                state.value = state.value.map { if (it.id == saved.id) saved else it }
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                controller.showToast(error.userFacingMessage(appModel.language))
            }
        }
    }
}
