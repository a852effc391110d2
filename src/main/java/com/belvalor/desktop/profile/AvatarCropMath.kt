package com.belvalor.desktop.profile

import com.belvalor.shared.domain.model.AvatarCrop
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Pure math for the square avatar-crop coordinate system. The crop is a
 * square in image-pixel space parameterized by [AvatarCrop]: its top-left
 * corner is positioned via (x, y) as normalized offsets into the available
 * slack (0 ⇒ flush left/top, 1 ⇒ flush right/bottom), and its side is
 * `size` × min(imgW, imgH).
 */
internal object AvatarCropMath {

    data class Square(val left: Float, val top: Float, val side: Float)

    fun computeSquare(crop: AvatarCrop, imgW: Int, imgH: Int): Square {
        val side = crop.size * min(imgW, imgH)
        return Square(crop.x * (imgW - side), crop.y * (imgH - side), side)
    }

    fun moveCrop(
        crop: AvatarCrop,
        imgW: Int,
        imgH: Int,
        displaySize: Float,
        dragX: Float,
        dragY: Float,
    ): AvatarCrop {
        val square = computeSquare(crop, imgW, imgH)
        // Example: a 400px crop side shown at 200dp gives 2 image pixels per display unit.
        val imgPerDisp = square.side / displaySize
        // The drag is subtracted, so dragging right moves the window left and the image appears to
        // follow the pointer.
        return crop.copy(
            x = clampRatio(square.left - dragX * imgPerDisp, imgW - square.side),
            y = clampRatio(square.top - dragY * imgPerDisp, imgH - square.side),
        )
    }

    fun zoomCrop(
        crop: AvatarCrop,
        imgW: Int,
        imgH: Int,
        scrollY: Float,
    ): AvatarCrop {
        val square = computeSquare(crop, imgW, imgH)
        // Each scroll unit scales size by 8%; size stays in 0.1..1 so the crop never exceeds the
        // shorter image edge.
        val newSize = (crop.size * (1f + scrollY * 0.08f)).coerceIn(0.1f, 1f)
        val newSide = newSize * min(imgW, imgH)
        // Zooming keeps the crop centre fixed, and clamping afterwards shifts it back inside the
        // image when needed.
        val centerX = square.left + square.side / 2
        val centerY = square.top + square.side / 2
        return AvatarCrop(
            x = clampRatio(centerX - newSide / 2, imgW - newSide),
            y = clampRatio(centerY - newSide / 2, imgH - newSide),
            size = newSize,
        )
    }

    /**
     * With no slack (the crop spans that whole axis) the ratio is meaningless, so it is pinned to
     * centre.
     */
    private fun clampRatio(pixel: Float, slack: Float): Float =
        if (slack <= 0f) 0.5f else (pixel / slack).coerceIn(0f, 1f)
}
