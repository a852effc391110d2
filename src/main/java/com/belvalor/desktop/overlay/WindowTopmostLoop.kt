/*
 * Reapplies the topmost flag to the frame's window every 1500 ms. The loop never exits by itself
 * and stops only when the coroutine is cancelled during delay.
 */
package com.belvalor.desktop.overlay

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class WindowTopmostLoop(
    private val frameScope: FrameWindowScope,
) {
    suspend fun CoroutineScope.invokeWithScope() {
        while (true) {
            WindowStyler.setTopmost(frameScope.window)
            delay(1500)
        }
    }
}
