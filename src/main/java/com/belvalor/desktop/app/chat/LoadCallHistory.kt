/*
 * Fetches one page of call history and stores it on the view model, either replacing the list or
 * appending to it.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.CallApi
import kotlinx.coroutines.CoroutineScope

internal class LoadCallHistory(
    private val loadMore: Boolean,
    private val viewModel: MessagesViewModel,
) {
    suspend fun runTyped(scope: CoroutineScope) {
        // With nothing loaded yet, before stays null even when loading more, so the first page is
        // fetched.
        val before = if (loadMore) viewModel.callHistory.lastOrNull()?.id else null
        // A null reply leaves the list and the completion flag unchanged.
        val page = CallApi(viewModel.api).history(beforeId = before) ?: return
        viewModel.callHistory = if (loadMore) viewModel.callHistory + page else page
        // A page shorter than 50 is the last one.
        viewModel.callHistoryComplete = page.size < 50
    }
}
