/*
 * Handles drag gestures on the avatar preview: each drag delta is consumed, turned into a
 * repositioned crop by AvatarCropMath.moveCrop, and written back into the shared crop state.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvalor.shared.domain.model.AvatarCrop

internal class AvatarDragHandler(
    private val bitmap: ImageBitmap,
    private val state: MutableState<AvatarCrop>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, offset ->
            change.consume()
            val current = getCrop(state)
            val imgW = bitmap.width
            val imgH = bitmap.height
            // The pointer area's width is used as the crop's on-screen side, so a 500-pixel crop
            // side shown at 250 moves 2 image pixels per dragged pixel.
            val displaySize = size.width.toFloat()
            setCrop(state, AvatarCropMath.moveCrop(current, imgW, imgH, displaySize, offset.x, offset.y))
        }
    }
}
