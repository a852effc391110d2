/*
 * Renders one row of a direct-conversation list. It looks up the conversation by index and marks
 * the row selected when the open chat is a direct chat whose threadId equals the partner's userId.
 * Clicking the row opens a chat with that partner.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.shared.data.network.DirectConversation

class LazyItemContent(
    private val conversations: List<DirectConversation>,
    private val appController: AppController,
    private val chatViewModel: ChatViewModel?,
    private val appViewModel: AppViewModel,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within conversations, or the list lookup throws.
        val conversation = conversations[index]
        val partner = conversation.partner
        // True when the partner is the controller's own user.
        val isOwn = partner.userId == appController.user.userId
        // A null or non-direct chat view model gives a null threadId here.
        val isSelected = (chatViewModel as? DirectChatViewModel)
            ?.threadId == partner.userId
        // Keyed on the controller and partner, so the click lambda is kept across recompositions
        // and rebuilt only when either changes.
        val openChat = remember(appController, partner) {
            { appController.openChatWith(partner.userId) }
        }
        ChatRailRow(
            selected = isSelected,
            onClick = openChat,
            content = DirectChatRowContent(
                isOwn = isOwn,
                partner = partner,
                conversation = conversation,
                appViewModel = appViewModel,
            ),
        )
    }
}
