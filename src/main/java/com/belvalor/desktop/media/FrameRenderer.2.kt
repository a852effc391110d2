package com.belvalor.desktop.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect

/**
 * A single preview surface that frames are painted into.
 *
 * Frames are handed in as pixel buffers and are not converted to a Skia [Image] there. [swapFrame]
 * only stores the latest buffer; the single Image is built at most once per new frame, on the
 * thread that paints it.
 */
class FrameRenderer {
    private class PendingFrame(val bytes: ByteArray, val width: Int, val height: Int, val stride: Int)

    private val lock = Any()
    @Volatile
    private var pending: PendingFrame? = null
    private var image: Image? = null

    // Buffer of the last frame turned into an Image, handed back once for reuse.
    private var spare: ByteArray? = null

    /** Bumped for every published frame and on reset so observers repaint. */
    var timestamp by mutableStateOf(0L)
        private set

    var frameWidth by mutableStateOf(0)
        private set
    var frameHeight by mutableStateOf(0)
        private set

    /** Publish a frame. Returns a recycled buffer for the caller to copy the next frame into, or null. */
    fun swapFrame(bytes: ByteArray, width: Int, height: Int, stride: Int): ByteArray? {
        val recycle: ByteArray?
        synchronized(lock) {
            // The unpainted pending buffer is handed back first, since that frame is dropped;
            // otherwise the spare is given out once and cleared so it is never returned twice.
            recycle = pending?.bytes ?: spare.also { spare = null }
            pending = PendingFrame(bytes, width, height, stride)
        }
        // Writes happen only on change so observers of the size state do not recompose for every
        // frame.
        if (frameWidth != width) frameWidth = width
        if (frameHeight != height) frameHeight = height
        timestamp++
        return recycle
    }

    /**
     * Paint the current frame into a [canvasWidth] x [canvasHeight] area on [canvas].
     * Materializes the Image only when there is a new frame, then draws it centered, contained in
     * the area. Pass [upscaleSmall] to cover the area instead, cropping the overflow.
     */
    fun drawFitted(canvas: Canvas, canvasWidth: Float, canvasHeight: Float, upscaleSmall: Boolean = false) {
        // The same lock as swapFrame keeps pending and its bytes from being replaced while the
        // Image is built and drawn.
        synchronized(lock) {
            val p = pending
            if (p != null) {
                // The previous Image is closed before replacing it so only one native Image is
                // held at a time.
                image?.close()
                image = Image.makeRaster(
                    ImageInfo(p.width, p.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                    p.bytes,
                    p.stride,
                )
                // Keep the buffer so the next swapFrame can hand it back for reuse.
                spare = p.bytes
                // Clearing pending means later paints reuse the Image without rebuilding it until
                // swapFrame publishes again.
                pending = null
            }
            val img = image ?: return
            val frameAspect = img.width.toFloat() / img.height
            val scaleToFit = if (upscaleSmall) {
                // With upscaleSmall the test is inverted, so the image fills the other axis and
                // overflows, cropping instead of containing.
                !(canvasWidth / canvasHeight > frameAspect)
            } else {
                canvasWidth / canvasHeight > frameAspect
            }
            // When scaleToFit the height is filled; e.g. 1000x500 canvas with a 1.0 aspect draws
            // 500x500 at x 250.
            val w = if (scaleToFit) canvasHeight * frameAspect else canvasWidth
            val h = if (scaleToFit) canvasHeight else canvasWidth / frameAspect
            canvas.drawImageRect(
                img,
                Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                Rect.makeXYWH((canvasWidth - w) / 2, (canvasHeight - h) / 2, w, h),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
                null,
                true,
            )
        }
    }

    fun reset() {
        synchronized(lock) {
            // The spare buffer is kept, so a swapFrame after reset may still hand it back.
            pending = null
            image?.close()
            image = null
        }
        frameWidth = 0
        frameHeight = 0
        timestamp++
    }
}
