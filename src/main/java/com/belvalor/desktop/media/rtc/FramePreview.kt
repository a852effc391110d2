package com.belvalor.desktop.media.rtc

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Renders live [VideoFrame]s to an [ImageBitmap] for a Compose panel, throttled
 * to [maxFps]. Conversion runs on the calling thread; the new bitmap is
 * published on the AWT EDT. [bitmap] is null when idle. [reset] clears it.
 */
internal class FramePreview(private val maxFps: Int = 30) {
    private val bitmapState = mutableStateOf<ImageBitmap?>(null)
    var bitmap: ImageBitmap?
        get() = bitmapState.value
        /**
         * Backed by Compose state so reads recompose; only written on the EDT.
         */
        private set(value) { bitmapState.value = value }

    // Wall-clock time of the last offered frame (0 = no live frame).
    @Volatile
    var lastFrameTime = 0L
        private set

    private var lastConvertNanos = 0L
    private val converting = AtomicBoolean(false)
    // Reused RGBA buffer (frame size rarely changes). Only touched while
    // `converting` is held.
    private var rgbaBuffer = ByteArray(0)

    fun offerFrame(frame: VideoFrame) {
        val now = System.nanoTime()
        lastFrameTime = System.currentTimeMillis()
        // At 30 fps the minimum gap is 33,333,333 ns; maxFps of 0 would divide by zero.
        if (now - lastConvertNanos < 1_000_000_000L / maxFps) return // throttle
        // Concurrent callers skip the frame instead of waiting, so the sender is never stalled.
        if (!converting.compareAndSet(false, true)) return           // drop if busy
        try {
            val buffer = frame.buffer
            val w = buffer.width
            val h = buffer.height
            // Empty frames are skipped without touching the buffer or the throttle clock.
            if (w <= 0 || h <= 0) return
            val rgba = w * h * 4
            // Reallocated only on size change, e.g. 1280×720 needs 3,686,400 bytes.
            if (rgbaBuffer.size != rgba) rgbaBuffer = ByteArray(rgba)
            // toI420 (owned) then release — the video buffer is ref-counted.
            buffer.toI420().let { i420 ->
                try {
                    VideoBufferConverter.convertFromI420(i420, rgbaBuffer, FourCC.ARGB)
                } finally {
                    i420.release()
                }
            }
            // Skia ARGB (little-endian) == bytes B,G,R,A = BGRA_8888.
            val image = Image.makeRaster(
                ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                rgbaBuffer, w * 4,
            ).toComposeImageBitmap()
            // Set only after a successful conversion, so a failed frame does not start the
            // throttle window.
            lastConvertNanos = now
            // The Image is built from rgbaBuffer before it is reused, and only the finished bitmap
            // crosses threads.
            SwingUtilities.invokeLater { bitmap = image }
        } catch (_: Throwable) {
            // Never let a frame-conversion error reach the caller.
        } finally {
            converting.set(false)
        }
    }

    /** Clear the preview. */
    fun reset() {
        lastFrameTime = 0L
        // Posted to the EDT, so it can run after an earlier queued frame and still leave null.
        SwingUtilities.invokeLater { bitmap = null }
    }
}
