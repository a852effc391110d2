/*
 * Renders one comment row of a lazy list by index, and selecting that row makes the comment the
 * reply target.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment

internal class CommentItemRenderer(
    private val comments: List<PostComment>,
    private val post: Post?,
    private val appController: AppController,
    private val replyTarget: MutableState<PostComment?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val comment = comments[index]
        // Keyed on the state and comment, so the same lambda survives recomposition until either
        // changes.
        val onSelect: () -> Unit = remember(replyTarget, comment) { { replyTarget.value = comment } }
        // Requires post to be non-null; the !! throws otherwise.
        CommentRow(comment, post!!, appController, onSelect)
    }
}
