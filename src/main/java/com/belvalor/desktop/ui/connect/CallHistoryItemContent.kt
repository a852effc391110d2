/*
 * Lazy-list row content: Compose calls invoke with a row index, and the call-history entry at that
 * index is drawn through connectCallHistoryItem.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.CallHistoryItem

internal class CallHistoryItemContent(
    private val items: List<CallHistoryItem>,
    private val appController: AppController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(scope: LazyItemScope, index: Int) {
        // The list is captured at construction, so an index past its end throws
        // IndexOutOfBoundsException.
        val item = items[index]
        connectCallHistoryItem(item, appController)
    }
}
