/*
 * Renders a lazy-list row by mapping its index to a post id and looking that id up in feed.posts.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.PostFeed

/** Карточка поста по id из [PostFeed]. */
internal class FeedPostById(
    val ids: List<Long>,
    val feed: PostFeed,
    val controller: AppController,
) {
    @Composable
    fun renderPost(
        scope: LazyItemScope,
        index: Int,
    ) {
        val id = ids[index]
        // An id with no entry in feed.posts renders nothing for that row.
        feed.posts[id]?.let { renderPostCard(it, controller) }
    }
}
