/*
 * Turns pointer drags into changes of the voice controller's mic and speaker levels, clamped to
 * the given bounds.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.belvalor.desktop.app.call.VoiceCallController

private class DragPanHandler(
    private val voice: VoiceCallController,
    private val density: Density,
    private val maxX: Float,
    private val maxY: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Horizontal drag moves the mic level within [-maxX, maxX], vertical drag the speaker level within [0, maxY].
        detectDragGestures { change, offset ->
            change.consume()
            // Dividing by density converts pixels to dp: at density 2, a 10 px drag right adds 5;
            // maxX and maxY must not be negative, or coerceIn throws.
            voice.micLevel = (voice.micLevel + offset.x / this@DragPanHandler.density.density).coerceIn(-maxX, maxX)
            voice.speakerLevel = (voice.speakerLevel + offset.y / this@DragPanHandler.density.density).coerceIn(0f, maxY)
        }
    }
}
