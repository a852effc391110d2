/*
 * Lazy-list row content for mixed ChatListItem entries: invoke looks up the item at the row index
 * and draws it only when it is Direct or Friend.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatListItem

internal class ConnectEntryContent(
    private val items: List<ChatListItem>,
    private val appController: AppController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Direct and Friend both hand their value to connectEntry, while a Group emits no UI, so a
        // group index gives an empty row.
        when (item) {
            is ChatListItem.Direct -> connectEntry(item.value, appController)
            is ChatListItem.Friend -> connectEntry(item.value, appController)
            is ChatListItem.Group -> Unit
        }
    }
}
