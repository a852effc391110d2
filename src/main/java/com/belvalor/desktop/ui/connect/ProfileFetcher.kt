/*
 * Loads the user profile for the direct chat's thread, passes it through withSafeCollections, and
 * stores the result in a Compose state.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.shared.domain.model.withSafeCollections
import kotlinx.coroutines.CoroutineScope

class ProfileFetcher(
    private val api: PickleApi,
    private val viewModel: DirectChatViewModel,
    private val state: MutableState<UserProfile?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            // withSafeCollections runs inside runCatching, so an error it throws is caught like a
            // network failure.
            api.profile(viewModel.threadId).requireData().withSafeCollections()
        }
        // If the request or the conversion fails, the state keeps its earlier profile.
        if (result.isSuccess) {
            state.value = result.getOrThrow()
        }
    }
}
