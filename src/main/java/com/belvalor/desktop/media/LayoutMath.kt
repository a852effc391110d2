package com.belvalor.desktop.media

import org.jetbrains.skia.Rect
import kotlin.math.max

/** Pure layout math; no framework state. */
object LayoutMath {

    /** 1080x1920 when both sides are at least 1000, otherwise 720x1280. */
    fun resolutionFor(canvasWidth: Int, canvasHeight: Int): Pair<Int, Int> =
        if (minOf(canvasWidth, canvasHeight) >= 1000) 1080 to 1920 else 720 to 1280

    /**
     * A 9:16 strip of a [canvasWidth]x[canvasHeight] area, full height, placed horizontally by
     * [positionFraction] 0..1 (0 = left edge, 1 = right edge).
     */
    fun stripRect(canvasWidth: Int, canvasHeight: Int, positionFraction: Float): Rect {
        // Width is the 9:16 width for the full height, capped at the canvas width; e.g. 1920x1080
        // gives 607.5 wide.
        val sliceWidth = minOf(canvasWidth.toFloat(), canvasHeight * 9f / 16f)
        // Fraction is clamped, so the strip never leaves the canvas; 0.5 on 1920x1080 puts the
        // left edge at 656.25.
        val leftLimit = (canvasWidth - sliceWidth) * positionFraction.coerceIn(0f, 1f)
        return Rect.makeXYWH(leftLimit, 0f, sliceWidth, canvasHeight.toFloat())
    }

    /**
     * [srcWidth]x[srcHeight] scaled to the full [dstWidth] and centered vertically in [dstHeight]
     * with no cropping (may add bars).
     */
    fun letterboxRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Rect {
        // Height follows the source aspect at full destination width; 1920x1080 into 1080 wide
        // gives 607.5, offset 656.25 in a 1920 height.
        val scaledHeight = dstWidth * srcHeight / srcWidth.toFloat()
        return Rect.makeXYWH(0f, (dstHeight - scaledHeight) / 2f, dstWidth.toFloat(), scaledHeight)
    }

    /**
     * [srcWidth]x[srcHeight] scaled to cover [dstWidth]x[dstHeight], centered, cropping overflow.
     */
    fun coverRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Rect {
        // The larger ratio makes both sides reach at least the destination, so one side overflows
        // and the negative offset crops it evenly.
        val s = max(dstWidth / srcWidth.toFloat(), dstHeight / srcHeight.toFloat())
        val scaledWidth = srcWidth * s
        val scaledHeight = srcHeight * s
        return Rect.makeXYWH(
            (dstWidth - scaledWidth) / 2f,
            (dstHeight - scaledHeight) / 2f,
            scaledWidth,
            scaledHeight,
        )
    }
}
