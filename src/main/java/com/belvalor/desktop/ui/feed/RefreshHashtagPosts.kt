/*
 * Holds the states, feed and query of a hashtag screen so that one suspend call can run the shared
 * fetchPosts. It uses the same fetch path as the next-page collector, with the same arguments
 * except the cursor.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.PostFeed
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.CoroutineScope

/*
 * Loads the first page of posts for the hashtag.
 */
internal class RefreshHashtagPosts(
    private val loading: MutableState<Boolean>,
    private val api: PickleApi,
    private val hashtag: String,
    private val feed: PostFeed,
    private val postIds: MutableState<List<Long>>,
    private val hasMore: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val viewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Passing before = null requests the newest posts rather than those older than a loaded
        // id.
        fetchPosts(
            loading = loading,
            api = api,
            hashtag = hashtag,
            feed = feed,
            postIds = postIds,
            hasMore = hasMore,
            query = query,
            viewModel = viewModel,
            before = null,
        )
    }
}
