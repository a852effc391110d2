/*
 * Sets the auto-refresh flag, turning it on at once but off only after eight seconds.
 */
package com.belvalor.desktop.app.chat

import kotlinx.coroutines.delay

internal class ShowIndicatorDelay(
    private val viewModel: MessagesViewModel,
) {
    suspend fun runTyped(visible: Boolean) {
        if (!visible) delay(8_000)
        viewModel.autoRefresh = visible
    }
}
