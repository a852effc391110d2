/*
 * Loads the communities shared with the direct chat's thread and publishes them to a Compose
 * state. A failed request leaves the earlier list in place.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.CommonCommunity
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope

class CommonCommunitiesFetcher(
    private val api: PickleApi,
    private val viewModel: DirectChatViewModel,
    private val state: MutableState<List<CommonCommunity>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching turns any thrown error, including one from requireData, into a failed Result
        // instead of letting it escape.
        val result = runCatching { api.commonCommunities(viewModel.threadId).requireData().communities }
        if (result.isSuccess) {
            state.value = result.getOrThrow()
        }
    }
}
