/*
 * Toggles one hashtag's subscription optimistically: entries with its name in the shared list flip
 * at once, then a coroutine in the given scope calls the subscribe or unsubscribe endpoint, and
 * any failure flips them back and shows a toast in the view model's language.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.Hashtag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HashtagToggleAction(
    private val hashtag: Hashtag,
    private val scope: CoroutineScope,
    private val state: MutableState<List<Hashtag>>,
    private val api: PickleApi,
    private val app: AppController,
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Read from the constructor's hashtag, not the list, so every call on one instance
        // requests the same direction.
        val nextSubscribed = !hashtag.subscribed
        // Update the list right away, before the server answers
        state.value = state.value.map { item ->
            if (item.name == hashtag.name) item.copy(subscribed = nextSubscribed) else item
        }
        scope.launch {
            runCatching {
                val response =
                    if (nextSubscribed) api.subscribeHashtag(hashtag.name) else api.unsubscribeHashtag(hashtag.name)
                // Exceptions from the call or from this check both land in onFailure.
                response.requireSuccess()
            }.onFailure { throwable ->
                // Undo the local change and tell the user why
                state.value = state.value.map { item ->
                    if (item.name == hashtag.name) item.copy(subscribed = !nextSubscribed) else item
                }
                app.showToast(throwable.userFacingMessage(viewModel.language))
            }
        }
    }
}
