/*
 * Saves the window's absolute position and size into local settings once the window stops moving
 * or resizing. A snapshot flow watches the position and size as one pair. collectLatest cancels
 * the pending wait whenever either value changes, so only a pair that stays unchanged for 800 ms
 * is written. No write happens while the controller is loading, or when the position is not
 * absolute.
 */
package com.belvalor.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.core.LocalSettingsData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

internal class TrackWindowPosition(
    private val windowState: WindowState,
    private val controller: AppController,
    private val viewModel: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snapshotFlow {
            windowState.position to windowState.size
        }.collectLatest { (position, size) ->
            // Debounce: only persist once the window has stopped moving/resizing
            delay(800)
            if (!controller.isLoading && position is WindowPosition.Absolute) {
                viewModel.settingsStore.updateSettings { data ->
                    withWindowBounds(position, size, data)
                }
            }
        }
    }

    private fun withWindowBounds(
        position: WindowPosition,
        size: DpSize,
        data: LocalSettingsData,
    ): LocalSettingsData {
        // The cast cannot fail, because invoke calls this only after checking that the position is
        // Absolute.
        val absolute = position as WindowPosition.Absolute

        // Dp values are truncated toward zero, so x = 120.7 dp is stored as 120.
        return data.copy(
            windowX = absolute.x.value.toInt(),
            windowY = absolute.y.value.toInt(),
            windowWidth = size.width.value.toInt(),
            windowHeight = size.height.value.toInt(),
        )
    }
}
