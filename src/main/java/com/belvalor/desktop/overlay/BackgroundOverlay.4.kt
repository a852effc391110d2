/*
 * Shows a two-pane chat screen driven by an AppController: a 220dp brand-blue list filled by
 * addChatSections on the left, a 1dp divider, and the selected chat on the right. Both panes read
 * controller.chat.activeChat, so changing it recomputes the community chat list and swaps the
 * conversation shown.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.connect.Conversation
import com.belvalor.desktop.ui.servers.WorldChatUtils
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

    // Chat tab: a channel list beside the open conversation, or a hint when no chat is picked.
    @Composable
    internal fun ChatTab(controller: AppController) {
        val appViewModel = controller.container
        val messages = controller.chat
        // Keyed on Unit, this runs once per entry into composition, and it only refreshes when no
        // conversations are loaded yet, so returning to the tab with data already present does not
        // refetch.
        LaunchedEffect(Unit) {
            if (messages.conversations.isEmpty()) messages.refresh()
        }
        val chat = messages.activeChat
        // communityChats is re-read from settingsStore only when the active chat changes; other
        // settings changes are not picked up until then.
        val chats = remember(chat) { WorldChatUtils.communityChats(appViewModel.settingsStore) }

        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            LazyColumn(
                modifier = Modifier.width(220.dp).fillMaxHeight().background(AppColors.brandBlue),
                contentPadding = PaddingValues(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The LazyListScope receiver is passed explicitly so the helper can add items to
                // this list.
                addChatSections(chats, messages, appViewModel, chat, controller, this)
            }
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(AppColors.whiteOverlay8))
            // weight(1f) gives this pane all the width left after the list and the divider.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (chat == null) {
                    AppText(
                        appViewModel.pickByLanguage("Выбери чат слева", "Pick a chat on the left", "Wähle links einen Chat"),
                        style = AppTypography.bodyMedium,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // Keying on the chat ties Conversation's remembered state to that chat, so
                    // switching chats starts fresh rather than reusing the previous chat's state.
                    key(chat) {
                        Conversation(chat, controller)
                    }
                }
            }
        }
    }
