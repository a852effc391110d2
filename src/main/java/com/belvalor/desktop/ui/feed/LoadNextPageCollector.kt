/*
 * Collects a flow of last-visible item indexes and checks each one against the list's current item
 * count. When the guards pass, it calls the shared fetchPosts with the states, feed and query it
 * was built with.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.PostFeed
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.flow.FlowCollector

/*
 * Fetches the next page, older than the lowest loaded id, once the emitted index
 * comes within three items of the end of the list.
 */
internal class LoadNextPageCollector(
    private val listState: LazyListState,
    private val loading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val postIds: MutableState<List<Long>>,
    private val api: PickleApi,
    private val hashtag: String,
    private val feed: PostFeed,
    private val query: MutableState<String>,
    private val viewModel: AppViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        loadNextPageIfNeeded(value)
    }

    private suspend fun loadNextPageIfNeeded(lastVisibleIndex: Int) {
        // Skips the fetch while one is already running, after the server has reported no more
        // pages, or before the first page exists. The empty check matters because min() below
        // throws on an empty list.
        if (loading.value || !hasMore.value || postIds.value.isEmpty()) return
        // Example: with 20 items, the fetch starts once index 17 or later is visible.
        if (lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3) {
            fetchPosts(
                loading = loading,
                api = api,
                hashtag = hashtag,
                feed = feed,
                postIds = postIds,
                hasMore = hasMore,
                query = query,
                viewModel = viewModel,
                before = postIds.value.min(),
            )
        }
    }
}
