/*
 * Watches the window's position and size and saves them to the avatar editor state once they
 * settle, skipping positions that are not absolute.
 */
package com.belvalor.desktop.overlay

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import com.belvalor.desktop.app.overlay.AvatarEditorState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Passes the window bounds on once they have stayed unchanged for 800 ms.
 */
class WindowStateObserver(
    private val state: WindowState,
    private val avatarEditorState: AvatarEditorState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // snapshotFlow emits again whenever position or size changes, and collectLatest cancels
        // the pending block, delay included, so a drag saves only after it pauses.
        snapshotFlow { positionAndSize(state) }.collectLatest { pair ->
            delay(800)
            val position = pair.first
            val size = pair.second
            // Other positions, such as platform default or aligned, are skipped. Saved dp values
            // are truncated, so 120.7 becomes 120.
            if (position is WindowPosition.Absolute) {
                avatarEditorState.saveBounds(
                    position.x.value.toInt(),
                    position.y.value.toInt(),
                    size.width.value.toInt(),
                    size.height.value.toInt()
                )
            }
        }
    }
    private fun positionAndSize(state: WindowState): Pair<WindowPosition, DpSize> {
        return Pair(state.position, state.size)
    }
}
