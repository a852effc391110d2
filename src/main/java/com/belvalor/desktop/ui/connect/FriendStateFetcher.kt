/*
 * Looks up the friend state for the direct chat's thread and stores only its status in a Compose
 * state.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope

class FriendStateFetcher(
    private val api: PickleApi,
    private val viewModel: DirectChatViewModel,
    private val state: MutableState<String?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = runCatching { api.friendState(viewModel.threadId).requireData() }
        // On failure the state is not written, so it keeps its earlier value.
        if (result.isSuccess) {
            state.value = result.getOrThrow().status
        }
    }
}
