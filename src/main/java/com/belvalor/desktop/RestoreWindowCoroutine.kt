/*
 * Coroutine body that restores the window when the controller reports pending calls: it
 * un-minimizes the window, makes it visible and raises it.
 */
package com.belvalor.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.AppController
import kotlinx.coroutines.CoroutineScope

private class RestoreWindowCoroutine(
    private val controller: AppController,
    private val windowState: WindowState,
    private val frameScope: FrameWindowScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With zero pending calls the window keeps its current state, even if it is hidden or
        // minimized.
        if (controller.pendingCalls > 0) {
            windowState.isMinimized = false
            frameScope.window.isVisible = true
            frameScope.window.toFront()
        }
    }
}
