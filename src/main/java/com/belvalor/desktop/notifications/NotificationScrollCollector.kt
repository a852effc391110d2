package com.belvalor.desktop.notifications

import com.belvalor.desktop.app.notifications.NotificationViewModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests more notifications once the observed index comes within five items of the end.
 */
internal class NotificationScrollCollector(
    private val viewModel: NotificationViewModel
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        // With 20 items, indices 15 and above trigger loadMore; an empty list never does, so the
        // first page must come from elsewhere.
        if (viewModel.items.isNotEmpty() && index >= viewModel.items.size - 5) {
            viewModel.loadMore()
        }
    }
}
