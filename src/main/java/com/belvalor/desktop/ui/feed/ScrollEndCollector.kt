/*
 * Collects item indices from a flow and asks the feed to load more once an index comes within four
 * items of the list's end.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyListState
import com.belvalor.desktop.app.PostFeed

internal class ScrollEndCollector(
    val state: LazyListState,
    val feed: PostFeed,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val index = value
        // Подгружаем ещё, когда доскроллили почти до конца.
        checkNearEnd(index)
    }

    suspend fun checkNearEnd(index: Int) {
        // For example, with 20 items, indices from 16 up trigger loadMore. Each emission at or
        // past that point calls it again.
        if (index >= state.layoutInfo.totalItemsCount - 4) {
            feed.loadMore()
        }
    }
}
