/*
 * Coroutine body that un-minimizes the window, brings it to the front and requests focus, but only
 * while the counter state is positive.
 */
package com.belvalor.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

private class FocusWindowCoroutine(
    private val windowState: WindowState,
    private val frameScope: FrameWindowScope,
    private val countState: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A count of zero or below leaves the window exactly as it is.
        if (countState.value > 0) {
            // Un-minimizing comes before toFront so that the window can come forward.
            windowState.isMinimized = false
            frameScope.window.toFront()
            frameScope.window.requestFocus()
        }
    }
}
