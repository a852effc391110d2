package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.belvalor.desktop.app.call.CallManager

/**
 * Handles drag gestures by shifting two levels of the [CallManager] by the
 * drag delta, scaled by the screen density.
 *
 * X-axis drag changes the input level, kept within [-limitX, limitX].
 * Y-axis drag changes the output level, kept within [0, limitY].
 */
internal class DragGestureHandler(
    private val callManager: CallManager,
    private val density: Density,
    private val limitX: Float,
    private val limitY: Float
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Only onDrag is handled, so the levels keep their last values when a drag ends or is
        // cancelled.
        detectDragGestures(
            onDrag = { change, dragAmount: Offset ->
                applyDragDelta(
                    callManager = callManager,
                    density = this@DragGestureHandler.density,
                    limitX = limitX,
                    limitY = limitY,
                    change = change,
                    dragAmount = dragAmount
                )
            }
        )
    }

    /**
     * Deltas arrive in pixels and are divided by density to get dp, so the same physical drag
     * moves the levels equally on any screen; at density 2, a 10 px drag adds 5. limitX and limitY
     * must not be negative, or coerceIn throws on the empty range.
     */
    private fun applyDragDelta(
        callManager: CallManager,
        density: Density,
        limitX: Float,
        limitY: Float,
        change: PointerInputChange,
        dragAmount: Offset
    ) {
        // Consuming the change marks this drag as handled, so other pointer handlers that check
        // consumption do not act on the same movement.
        change.consume()
        // X-axis: input level
        callManager.inputLevel = (
            callManager.inputLevel + dragAmount.x / density.density
            ).coerceIn(-limitX, limitX)
        // Y-axis: output level
        callManager.outputLevel = (
            callManager.outputLevel + dragAmount.y / density.density
            ).coerceIn(0f, limitY)
    }
}
