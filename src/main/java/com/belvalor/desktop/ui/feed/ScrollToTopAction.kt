/*
 * Suspending action that animates the given list state back to item 0 when invoked with a
 * coroutine scope.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopAction(
    val state: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        state.animateScrollToItem(0)
    }
}
