/*
 * Unblocks the other user of a direct chat through the API and, on success, refreshes the app-wide
 * chat list and then this chat. Any failure, including the cast, becomes a toast in the app
 * language.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class UnblockUserAction(
    private val appVm: AppViewModel,
    private val chatVm: ChatViewModel,
    private val appController: AppController
) {
    suspend fun CoroutineScope.runSuspend() {
        runCatching {
            val api = appVm.apiClient.api
            // The cast runs inside runCatching, so a chat that is not direct gives a toast, not a
            // crash; threadId serves as the user id.
            val userId = (chatVm as DirectChatViewModel).threadId
            api.unblockUser(userId).requireSuccess()
        }.onSuccess {
            appController.chat.refresh()
            chatVm.refresh()
        }.onFailure { error -> appController.showToast(error.userFacingMessage(appVm.language)) }
    }
}
