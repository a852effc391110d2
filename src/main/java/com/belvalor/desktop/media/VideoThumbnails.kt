/*
 * Decodes a single frame from a video file into a Compose ImageBitmap for thumbnails. grabFrame
 * opens an FFmpeg grabber that delivers BGRA color frames and can seek first. It copies the first
 * frame that has pixel data into a Skia raster image, then hands that image to scaleImage.
 * scaleImage draws it onto a smaller surface and snapshots the result. The grabber, Image, Surface
 * and snapshot are released through finally or use blocks, including on early returns.
 */
package com.belvalor.desktop.media

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Single-frame thumbnails for video files, decoded with JavaCV's FFmpeg grabber.
 */
object VideoThumbnails {

    /** The first usable frame from the start, scaled so its longer side is at most [target]. */
    fun thumbnail(file: File, target: Int = 480): ImageBitmap? = grabFrame(file, atMs = 0, target)

    fun grabFrame(file: File, atMs: Long, target: Int): ImageBitmap? {
        NativeSetup.configure()
        val grabber = FFmpegFrameGrabber(file)
        grabber.imageMode = FrameGrabber.ImageMode.COLOR
        grabber.pixelFormat = avutil.AV_PIX_FMT_BGRA
        return try {
            grabber.startUnsafe()
            // The grabber timestamp is in microseconds, so 1500 ms becomes 1500000; a zero or
            // negative atMs reads from the start.
            if (atMs > 0) grabber.timestamp = atMs * 1000
            var bitmap: ImageBitmap? = null
            // Try up to 30 frames for one with usable pixels; give up at the end of the stream.
            repeat(30) {
                // A null frame means the stream ended, so the whole call returns null while the
                // finally block still runs.
                val frame = grabber.grabImage() ?: return null
                val buffer = frame.image?.firstOrNull() as? ByteBuffer ?: return@repeat
                if (frame.imageWidth <= 0 || frame.imageHeight <= 0) return@repeat
                // Copies stride times height bytes, which includes any row padding, so makeRaster
                // is given the stride rather than the width.
                val bytes = ByteArray(frame.imageStride * frame.imageHeight)
                buffer.position(0)
                buffer.get(bytes, 0, bytes.size)
                Image.makeRaster(
                    ImageInfo(frame.imageWidth, frame.imageHeight, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                    bytes,
                    frame.imageStride,
                ).use { bitmap = scaleImage(it, target) }
                return bitmap
            }
            null
        } finally {
            runCatching { grabber.stop() }
            runCatching { grabber.release() }
        }
    }

    private fun scaleImage(image: Image, target: Int): ImageBitmap {
        // Only shrinks: a 1920x1080 frame with target 480 scales by 0.25 to 480x270, while a frame
        // already within target keeps scale 1.
        val scale = min(1f, target.toFloat() / max(image.width, image.height))
        val w = (image.width * scale).roundToInt().coerceAtLeast(1)
        val h = (image.height * scale).roundToInt().coerceAtLeast(1)
        val surface = Surface.makeRasterN32Premul(w, h)
        return try {
            val canvas = surface.canvas
            canvas.drawImageRect(
                image,
                Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
            val snapshot = surface.makeImageSnapshot()
            try {
                snapshot.toComposeImageBitmap()
            } finally {
                snapshot.close()
            }
        } finally {
            surface.close()
        }
    }
}
