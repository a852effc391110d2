/*
 * Computes text and icon sizes, grid-anchored placement and fade-in/fade-out opacity for alert
 * overlays. It renders an alert badge with Skia into an AlertFrame and blends such a frame into a
 * video frame's pixel buffer in place. blendOverlay takes a position of the kind anchorPosition
 * returns, an opacity of the kind fadeAlpha returns, and overlay bytes laid out as renderBadge
 * produces them: 4 bytes per pixel, premultiplied, with alpha in the fourth byte. No state is kept
 * between calls.
 */
package com.belvalor.desktop.media

import java.nio.ByteBuffer
import kotlin.math.roundToInt
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine
import org.jetbrains.skia.Typeface

// Drawing and placement math for stream alert overlays.
internal object AlertRenderer {
    /**
     * Scales the smaller side by 0.62 and a scale clamped to 0.5..2, then clamps to 120..width-8;
     * e.g. 1920x1080 at scale 1 gives 1080*0.62=669.6, rounded to 670.
     */
    fun fontSize(width: Int, height: Int, scale: Float): Int =
        (minOf(width, height) * 0.62f * scale.coerceIn(0.5f, 2f)).roundToInt().coerceIn(120, width - 8)

    /**
     * Treats the anchor's ordinal as a row-major index into a 3x3 grid; e.g. on 1920x1080 the
     * margin is round(43.2)=43, and ordinal 8 (column 2, row 2) with a 400x100 box gives
     * x=1920-400-43=1477 and y=1080-100-43=937.
     */
    fun anchorPosition(anchor: Anchor, width: Int, height: Int, boxWidth: Int, boxHeight: Int): Pair<Int, Int> {
        val margin = (minOf(width, height) * 0.04f).roundToInt()
        val col = anchor.ordinal % 3
        val row = anchor.ordinal / 3
        val x = when (col) { 0 -> margin; 1 -> (width - boxWidth) / 2; else -> width - boxWidth - margin }
        val y = when (row) { 0 -> margin; 1 -> (height - boxHeight) / 2; else -> height - boxHeight - margin }
        // Keeps the box inside the frame when it fits; a box larger than the frame is pinned to 0.
        return x.coerceIn(0, maxOf(0, width - boxWidth)) to y.coerceIn(0, maxOf(0, height - boxHeight))
    }

    /**
     * Ramps linearly over 350 ms at both ends; with total 2000, elapsed 175 gives 0.5 and elapsed
     * 1900 gives 100/350≈0.29. When total is under 700 ms the fade-in branch wins first.
     */
    fun fadeAlpha(elapsed: Long, total: Long): Float {
        val fadeMillis = 350f
        if (elapsed < 0 || elapsed >= total) return 0f
        return when { elapsed < fadeMillis -> elapsed / fadeMillis; total - elapsed < fadeMillis -> (total - elapsed) / fadeMillis; else -> 1f }
    }

    fun blendOverlay(frame: Frame, overlay: AlertFrame, x: Int, y: Int, alpha: Float) {
        if (alpha <= 0f) return
        // Reads the frame as packed 4-byte pixels in its first image buffer; frames without a
        // ByteBuffer plane are left untouched.
        val buffer = frame.image?.firstOrNull() as? ByteBuffer ?: return
        val stride = frame.imageStride
        // Overall opacity in 0..256 fixed point.
        val alphaScale = (alpha.coerceIn(0f, 1f) * 256).toInt()
        // Scratch copy of one destination row, so each row needs one bulk read and one bulk write.
        val row = ByteArray(overlay.width * 4)
        for (oy in 0 until overlay.height) {
            val fy = y + oy
            if (fy !in 0 until frame.imageHeight) continue
            val count = minOf(overlay.width, frame.imageWidth - x)
            // Every row has the same clipped width, so if the overlay starts at or past the right
            // edge no row can be drawn.
            if (count <= 0) return
            val base = fy * stride + x * 4
            buffer.position(base); buffer.get(row, 0, count * 4)
            val orow = oy * overlay.width * 4
            for (ox in 0 until count) {
                val src = orow + ox * 4
                // Overlay colors are already premultiplied, so only the opacity scales them; the
                // destination is weighted by the remaining 255-srcA. Example: opacity 0.5 gives
                // alphaScale 128, pixel alpha 255 gives srcA 127 and inv 128, overlay channel 200
                // gives 100, destination 100 gives 50, result 150.
                val srcA = ((overlay.bytes[src + 3].toInt() and 0xff) * alphaScale) shr 8
                if (srcA == 0) continue
                val inv = 255 - srcA
                // Only the first three bytes are blended; the destination's fourth byte is left as
                // it was.
                for (c in 0 until 3) {
                    val s = ((overlay.bytes[src + c].toInt() and 0xff) * alphaScale) shr 8
                    val d = (row[ox * 4 + c].toInt() and 0xff) * inv / 255
                    row[ox * 4 + c] = (s + d).coerceAtMost(255).toByte()
                }
            }
            buffer.position(base); buffer.put(row, 0, count * 4)
        }
        // Rewinds the shared buffer so later readers start at the first byte.
        buffer.position(0)
    }

    /**
     * Takes 30% of size with a floor of 48, e.g. 100 gives 48 and 400 gives 120.
     */
    fun iconSize(size: Int): Int = (size * 0.3f).roundToInt().coerceAtLeast(48)

    /**
     * Draws a translucent rounded panel, a left accent strip and two lines of text, then copies
     * the surface's premultiplied pixels out. For 600x160: scale=min(160,180)=160, corner radius
     * 28.8, padding 35.2, heading baseline at 65.6 and body baseline at 120.
     */
    fun renderBadge(alert: StreamAlert, width: Int, height: Int): AlertFrame {
        val surface = Surface.makeRasterN32Premul(width, height)
        try {
            val canvas = surface.canvas
            canvas.clear(0x00000000.toInt())
            val scale = minOf(height.toFloat(), width * 0.30f).coerceAtLeast(20f)
            val rr = minOf(scale * 0.18f, minOf(width, height) / 2f)
            canvas.drawRRect(
                RRect.makeXYWH(0f, 0f, width.toFloat(), height.toFloat(), rr),
                Paint().apply { color = 0xE6101814.toInt(); isAntiAlias = true }
            )
            canvas.drawRRect(
                RRect.makeXYWH(0f, 0f, scale * 0.09f, height.toFloat(), rr, 0f, 0f, rr),
                Paint().apply { color = alert.accent; isAntiAlias = true }
            )
            val typeface = FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
            val padding = scale * 0.22f
            val textWidth = width - padding * 2
            val heading = fitTextLine(typeface, textWidth, alert.heading, scale * 0.2f, scale * 0.12f)
            val line = fitTextLine(typeface, textWidth, alert.line, scale * 0.3f, scale * 0.16f)
            // Heading height, gap and body height, used to center the two lines vertically.
            val blockHeight = scale * 0.2f + scale * 0.08f + scale * 0.3f
            val top = (height - blockHeight) / 2f
            canvas.drawTextLine(heading, padding, top + scale * 0.2f, Paint().apply { color = alert.accent; isAntiAlias = true })
            canvas.drawTextLine(line, padding, top + blockHeight - scale * 0.04f, Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true })
            val bitmap = Bitmap()
            bitmap.allocPixels(ImageInfo.makeN32Premul(width, height))
            surface.readPixels(bitmap, 0, 0)
            val pixels = checkNotNull(bitmap.readPixels())
            bitmap.close()
            return AlertFrame(width, height, pixels)
        } finally {
            // The surface is closed even when drawing or readback throws.
            surface.close()
        }
    }

    // Shrinks the font in 10% steps until the text fits maxWidth or the size reaches minSize.
    private fun fitTextLine(typeface: Typeface?, maxWidth: Float, text: String, startSize: Float, minSize: Float): TextLine {
        var font = Font(typeface, startSize)
        var line = TextLine.make(text, font)
        // The size can end one step below minSize, and the line may still be wider than maxWidth;
        // e.g. start 32 and min 19.2 steps 32, 28.8, 25.9, 23.3, 21.0, 18.9.
        while (line.width > maxWidth && font.size > minSize) {
            font = Font(typeface, font.size * 0.9f)
            line = TextLine.make(text, font)
        }
        return line
    }
}
