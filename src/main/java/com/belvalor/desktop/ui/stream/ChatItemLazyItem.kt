/*
 * Adapts a list of chat items to the four-argument function shape a lazy list item takes, and
 * draws the entry at the given index through renderChatItem with the shared view model and
 * controller. The invoke override passes scope, index, composer and change flags to a composable
 * lambda cast to that same shape.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.shared.domain.model.LiveStreamChatItem

class ChatItemLazyItem(
    private val items: List<LiveStreamChatItem>,
    private val viewModel: LiveStreamViewModel,
    private val controller: AppController
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    private fun renderItem(scope: LazyItemScope, index: Int) {
        // Indexes directly, so an index outside the list throws instead of drawing nothing.
        val item = items[index]
        renderChatItem(item, viewModel, controller)
    }

    // A composable lambda compiles to a function that also takes the composer and its change flags.
    private val content: @Composable (LazyItemScope, Int) -> Unit = { scope, index -> renderItem(scope, index) }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(p1, p2, p3, p4)
    }
}
