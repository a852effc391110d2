/*
 * Suspending action that animates the held list state to item 0 and ignores the scope it is
 * passed.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopLambda(
    private val state: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.animateScrollToItem(0)
    }
}
