/*
 * Renders one lazy-list row by index. A date entry becomes a section label formatted against
 * today's date and the app language. A message entry becomes a conversation row. The constructor
 * holds the list and view models, so each call needs only the scope and position.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.MessageFormatter
import java.time.LocalDate

internal class ConversationItemContent(
    private val items: List<TimelineItem>,
    private val appViewModel: AppViewModel,
    private val chatViewModel: ChatViewModel,
    private val appController: AppController
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is outside the list, so the caller's item count must
        // equal items.size.
        when (val row = items[index]) {
            is TimelineItem.Day -> showSectionLabel(MessageFormatter.formatDateLabel(row.day, LocalDate.now(), appViewModel.language))
            is TimelineItem.Message -> {
                val message = row.line
                val grouped = row.continuesAbove
                // Only the message whose id equals chatViewModel.lastMessageId is marked last; all
                // others get false.
                val isLastMessage = chatViewModel.lastMessageId == message.id
                renderConversationRow(
                    message = message,
                    grouped = grouped,
                    chatViewModel = chatViewModel,
                    controller = appController,
                    isLastMessage = isLastMessage
                )
            }
        }
    }
}
