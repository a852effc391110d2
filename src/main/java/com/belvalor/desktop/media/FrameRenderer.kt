/*
 * Redraws each BGRA frame onto a Skia raster surface at the size LayoutMath.resolutionFor picks,
 * then copies the result into an output Frame. Crop mode stretches a strip of the source, placed
 * around the configured center, over the whole output. Blur mode draws the frame blurred so it
 * covers the output, darkens it, then draws it sharp and letterboxed on top. The same Frame object
 * is returned on every call, so the next render overwrites its pixels.
 */
package com.belvalor.desktop.media

import java.nio.ByteBuffer
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Redraws BGRA frames into the vertical output size, either cropped or letterboxed over a blurred, darkened fill. */
class FrameScaler(private val scaleConfig: VideoEditor.Vertical, requestedWidth: Int, requestedHeight: Int) : AutoCloseable {
    /**
     * Receives the surface read-back; init allocates it once at the output size.
     */
    private val bitmap = Bitmap()
    private val blurPaint = Paint().apply { imageFilter = ImageFilter.makeBlur(28f, 28f, FilterTileMode.CLAMP) }
    /**
     * Translucent black laid over the blurred fill to darken it.
     */
    private val tintPaint = Paint().apply { color = 0x66000000.toInt() }
    private val resolution = LayoutMath.resolutionFor(requestedWidth, requestedHeight)
    val width: Int = resolution.first
    val height: Int = resolution.second
    private val surface = Surface.makeRasterN32Premul(width, height)
    /**
     * Four-channel byte frame reused for every result.
     */
    private val outputFrame = Frame(width, height, Frame.DEPTH_UBYTE, 4)

    init { bitmap.allocPixels(ImageInfo.makeN32Premul(width, height)) }

    fun renderFrame(frame: Frame): Frame {
        // Frames without a ByteBuffer image are returned unchanged.
        val src = frame.image?.firstOrNull() as? ByteBuffer ?: return frame
        // Copies the whole strided buffer, padding included; e.g. stride 7680 and height 1080 give
        // 8,294,400 bytes. The position is reset afterwards, so the caller's buffer is left at 0.
        val pixels = ByteArray(frame.imageStride * frame.imageHeight)
        src.position(0)
        src.get(pixels)
        src.position(0)
        val canvas = surface.canvas
        // Opaque black clears the previous frame's drawing.
        canvas.clear(0xFF000000.toInt())
        Image.makeRaster(
            ImageInfo(frame.imageWidth, frame.imageHeight, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
            pixels, frame.imageStride
        ).use { image ->
            val full = Rect.makeWH(frame.imageWidth.toFloat(), frame.imageHeight.toFloat())
            when (scaleConfig.mode) {
                VideoEditor.VerticalMode.Crop -> canvas.drawImageRect(
                    image,
                    LayoutMath.stripRect(frame.imageWidth, frame.imageHeight, scaleConfig.center),
                    Rect.makeWH(width.toFloat(), height.toFloat()),
                    SamplingMode.LINEAR,
                    null,
                    true
                )
                VideoEditor.VerticalMode.Blur -> {
                    canvas.drawImageRect(
                        image, full, LayoutMath.coverRect(frame.imageWidth, frame.imageHeight, width, height),
                        SamplingMode.LINEAR, blurPaint, true
                    )
                    canvas.drawRect(Rect.makeWH(width.toFloat(), height.toFloat()), tintPaint)
                    canvas.drawImageRect(
                        image, full, LayoutMath.letterboxRect(frame.imageWidth, frame.imageHeight, width, height),
                        SamplingMode.LINEAR, null, true
                    )
                }
            }
        }
        surface.readPixels(bitmap, 0, 0)
        val readBack = checkNotNull(bitmap.readPixels())
        val out = outputFrame.image[0] as ByteBuffer
        // The read-back is copied as rows of width*4 bytes, e.g. 4320 for width 1080.
        // outputFrame's stride may be wider, so each row is copied on its own.
        for (row in 0 until height) {
            out.position(row * outputFrame.imageStride)
            out.put(readBack, row * width * 4, width * 4)
        }
        out.position(0)
        // Carries the source timestamp over to the scaled frame.
        outputFrame.timestamp = frame.timestamp
        return outputFrame
    }

    override fun close() {
        // Releases the native bitmap and surface held by this scaler.
        bitmap.close()
        surface.close()
    }
}
