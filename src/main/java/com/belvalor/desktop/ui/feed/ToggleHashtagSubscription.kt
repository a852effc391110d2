package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

/*
 * Subscribes to or unsubscribes from a hashtag; on failure the state is rolled back
 * and the error is shown to the user.
 */
internal class ToggleHashtagSubscription(
    private val subscribe: Boolean,
    private val api: PickleApi,
    private val hashtag: String,
    private val controller: AppController,
    private val viewModel: AppViewModel,
    private val sending: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching {
            // The subscribe flag picks the endpoint; the caller is expected to have already
            // flipped sending to the new value.
            val response = if (subscribe) api.subscribeHashtag(hashtag) else api.unsubscribeHashtag(hashtag)
            response.requireSuccess()
        }.onFailure { error ->
            sending.value = !subscribe
            controller.showToast(error.userFacingMessage(viewModel.language))
        }
    }
}
