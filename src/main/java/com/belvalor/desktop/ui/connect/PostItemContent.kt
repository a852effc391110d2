/*
 * Renders one lazy-list row: the index picks a post id from ids, the id is looked up in the
 * controller's post feed, and a card is drawn only if that post is present.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.feed.renderPostCard

class PostItemContent(private val ids: List<Long>, private val controller: AppController) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int): Unit {
        val post = controller.postFeed.posts[ids[index]]
        if (post != null) {
            renderPostCard(post, controller)
        }
    }
}
