/*
 * Cancels the pending join request for one community through the API, then reloads the chat view
 * model. Any failure is shown as a toast in the app's current language.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

class CancelJoinRequestAction(
    private val api: PickleApi,
    private val community: Community,
    private val viewModel: CommunityChatViewModel,
    private val controller: AppController,
    private val appViewModel: AppViewModel
) {
    suspend fun execute(scope: CoroutineScope) {
        // runCatching turns any exception thrown by the API call or by requireSuccess into a
        // failed Result, so execute does not rethrow it.
        val result = runCatching {
            api.cancelCommunityJoinRequest(community.id).requireSuccess()
        }
        // Only one of the two branches runs: reload after success, toast after failure.
        if (result.isSuccess) {
            viewModel.reload()
        }
        result.onFailure { error ->
            controller.showToast(error.userFacingMessage(appViewModel.language))
        }
    }
}
