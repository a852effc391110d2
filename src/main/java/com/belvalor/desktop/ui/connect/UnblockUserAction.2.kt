/*
 * Unblocks the user behind a direct chat, addressed by the chat's thread ID, then reloads contact
 * names and refreshes the chat; if the call or requireSuccess throws, a localized toast is shown
 * instead.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.app.chat.MessagesViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class UnblockUserAction(
    private val api: PickleApi,
    private val chat: DirectChatViewModel,
    private val messages: MessagesViewModel,
    private val appController: AppController,
    private val app: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching {
            api.unblockUser(chat.threadId).requireSuccess()
        }.onSuccess {
            // Runs only after the unblock request completed without throwing; contact names are
            // reloaded before the chat refresh.
            messages.loadContactNames()
            chat.refresh()
        }.onFailure { e ->
            appController.showToast(e.userFacingMessage(app.language))
        }
    }
}
