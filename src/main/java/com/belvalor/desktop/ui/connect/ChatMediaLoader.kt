/*
 * Fetches one media page for a direct chat, sending the chat's thread ID with the given key and
 * cursor; a null cursor is passed through as is.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.ChatMediaPage
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData

internal class ChatMediaLoader(
    private val api: PickleApi,
    private val chat: DirectChatViewModel,
) {
    suspend fun runSuspend(key: String, cursor: Long?): ChatMediaPage =
        api.directChatMedia(chat.threadId, key, cursor).requireData()
}
