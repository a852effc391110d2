/*
 * Repaints the frame window every 1.5 seconds for as long as the running coroutine stays active.
 */
package com.belvalor.desktop.overlay

import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class WindowRepaintLoop(
    private val frameScope: FrameWindowScope
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        while (true) {
            frameScope.window.repaint()
            // The loop can only end through cancellation during this delay.
            delay(1_500)
        }
    }
}
