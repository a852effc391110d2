/*
 * Builds a standalone frame that shows a pause or privacy symbol with two centered text lines
 * below it. renderIcon draws everything on a temporary raster surface, reads the result back,
 * copies it row by row into a new 4-channel Frame, and frees the Skia objects before returning.
 * The caller owns the returned frame.
 */
package com.belvalor.desktop.media

import java.nio.ByteBuffer
import kotlin.math.min
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine
import org.jetbrains.skia.Typeface

/** Renders status icon frames (pause or privacy) with a caption. */
object StatusIconRenderer {
    /** Renders [icon] with a title and a subtitle below it into a 4-channel frame. */
    fun renderIcon(
        icon: StatusIcon,
        width: Int,
        height: Int,
        title: String,
        subtitle: String,
    ): Frame {
        val surface = Surface.makeRasterN32Premul(width, height)
        val canvas = surface.canvas
        canvas.clear(0xFF060908.toInt())
        val accent = if (icon == StatusIcon.Pause) 0xFF7CFC00.toInt() else 0xFF7FD3FF.toInt()
        // Everything is sized in units of 1% of the short side; for 1280×720, s = 7.2 and cy = 360
        // − 57.6 = 302.4.
        val s = min(width, height) / 100f
        val cx = width / 2f
        val cy = height / 2f - s * 8
        val paint = Paint()
        paint.color = accent
        paint.isAntiAlias = true
        if (icon == StatusIcon.Pause) {
            // pause symbol: two bars
            canvas.drawRect(Rect.makeXYWH(cx - s * 7, cy - s * 9, s * 5, s * 18), paint)
            canvas.drawRect(Rect.makeXYWH(cx + s * 2, cy - s * 9, s * 5, s * 18), paint)
        } else {
            // privacy sign: prohibition ring with a slash
            paint.mode = PaintMode.STROKE
            paint.strokeWidth = s * 2
            canvas.drawCircle(cx, cy, s * 9, paint)
            // An offset of 6.4 units on each axis puts the slash ends close to the ring's 9-unit
            // radius, running from lower left to upper right.
            canvas.drawLine(cx - s * 6.4f, cy + s * 6.4f, cx + s * 6.4f, cy - s * 6.4f, paint)
        }

        val font = FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
        // The title baseline sits 21 units below the icon center at size 7; the subtitle sits 7
        // units lower at size 4.
        drawCenteredText(font, canvas, width, title, s * 7, cy + s * 21, 0xFFFFFFFF.toInt())
        drawCenteredText(font, canvas, width, subtitle, s * 4, cy + s * 28, 0xC8DCE6DC.toInt())

        val snapshot = Bitmap()
        snapshot.allocPixels(ImageInfo.makeN32Premul(width, height))
        surface.readPixels(snapshot, 0, 0)
        // Throws IllegalStateException if the readback yields no pixels.
        val pixels = checkNotNull(snapshot.readPixels())
        val frame = Frame(width, height, Frame.DEPTH_UBYTE, 4)
        val buffer = frame.image[0] as ByteBuffer
        // Rows are copied separately because the frame's row stride may differ from the bitmap's
        // packed width*4.
        for (y in 0 until height) {
            buffer.position(y * frame.imageStride)
            buffer.put(pixels, y * width * 4, width * 4)
        }
        buffer.position(0)
        snapshot.close()
        surface.close()
        return frame
    }

    /**
     * The font size is given per call, so one typeface serves both lines; horizontal centering
     * uses the measured line width.
     */
    private fun drawCenteredText(
        font: Typeface?,
        canvas: Canvas,
        width: Int,
        text: String,
        textSize: Float,
        y: Float,
        color: Int,
    ) {
        val line =
            TextLine.make(
                text,
                Font(
                    font,
                    textSize,
                ),
            )
        val x = (width - line.width) / 2f
        val paint = Paint()
        paint.color = color
        paint.isAntiAlias = true
        canvas.drawTextLine(line, x, y, paint)
    }
}
