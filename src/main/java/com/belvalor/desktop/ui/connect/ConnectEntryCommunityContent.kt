/*
 * Lazy-list row content for ChatListItem.Group entries: invoke picks the group at the row index
 * and passes its value to connectEntry.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatListItem

internal class ConnectEntryCommunityContent(
    private val items: List<ChatListItem.Group>,
    private val appController: AppController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the captured list, or the lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        connectEntry(item.value, appController)
    }
}
