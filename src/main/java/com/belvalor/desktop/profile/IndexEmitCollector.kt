package com.belvalor.desktop.profile

import androidx.compose.foundation.lazy.LazyListState
import com.belvalor.desktop.app.MainTab
import com.belvalor.desktop.app.ProfileViewModel
import kotlinx.coroutines.flow.FlowCollector

private class IndexEmitCollector(
    private val profile: ProfileViewModel,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    /**
     * With 20 items, any visible index of 17 or more triggers a load while the Posts tab is shown;
     * it may run on each emission near the end.
     */
    override suspend fun emit(value: Int) {
        // Load more posts when the list is within three items of its end
        if (profile.tab == MainTab.Posts && value >= listState.layoutInfo.totalItemsCount - 3) {
            profile.loadPosts()
        }
    }
}
