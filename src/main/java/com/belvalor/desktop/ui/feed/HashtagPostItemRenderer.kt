package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.PostFeed

/*
 * Renders the post card for the id at the given index; ids whose post is not
 * loaded in the feed render nothing.
 */
class HashtagPostItemRenderer(
    private val ids: List<Long>,
    private val feed: PostFeed,
    private val controller: AppController,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must be within ids, or this throws.
        val id = ids[index]
        // A missing post yields an empty item rather than a placeholder card.
        feed.posts[id]?.let { post -> renderPostCard(post, controller) }
    }
}
