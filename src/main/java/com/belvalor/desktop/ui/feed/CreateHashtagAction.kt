/*
 * Sends the typed name as a create request, unwraps the response data and maps it to a domain
 * hashtag tied to the current user's id; the three Compose states are written only after the call
 * has finished.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.CreateHashtagRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.Hashtag
import kotlinx.coroutines.CoroutineScope

/*
 * Creates a hashtag, puts it at the top of the list and clears the input; on
 * failure the error message is stored instead.
 */
internal class CreateHashtagAction(
    private val api: PickleApi,
    private val hashtag: String,
    private val controller: AppController,
    private val hashtags: MutableState<List<Hashtag>>,
    private val input: MutableState<String>,
    private val error: MutableState<String?>,
    private val viewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Exceptions from the request, the unwrap or the mapping become a failure result here
        // instead of being thrown to the caller.
        runCatching {
            api.createHashtag(CreateHashtagRequest(hashtag)).requireData().toDomain(controller.user.userId)
        }.onSuccess { created ->
            hashtags.value = listOf(created) + hashtags.value
            // Cleared only on success, so a failed create keeps the typed text for another try.
            input.value = ""
            // Drops a message left over from an earlier failed attempt.
            error.value = null
        }.onFailure { throwable ->
            error.value = throwable.userFacingMessage(viewModel.language)
        }
    }
}
