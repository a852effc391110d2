/*
 * Renders one lazy-list row for a position in a list of post ids. It looks the id up in the
 * controller's post feed and wraps a compact post card in ApiResultHandler.ItemContainer, using
 * the width and layout flags fixed at construction. The index must be valid for ids.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.feed.renderPostCard
import com.belvalor.shared.domain.model.Post

internal class PostItemRenderer(private val ids: List<Long>, private val appController: AppController, private val containerWidth: Float, private val fillWidth: Boolean, private val compactLayout: Boolean, private val showDivider: Boolean) {
    @Composable fun LazyItemScope.RenderItem(index: Int) {
        // Ids without a loaded post render nothing
        val post: Post = ids[index]
            .let { appController.postFeed.posts[it] } ?: return
        ApiResultHandler.ItemContainer(containerWidth, fillWidth, compactLayout, showDivider) {
            renderPostCard(post, appController, compact = true)
        }
    }
}
