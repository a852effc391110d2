package com.belvalor.desktop.media

import org.jetbrains.skia.AnimationDisposalMode
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

/**
 * Decodes animation frames (e.g. GIF, WebP) natively via Skia: each frame is an incremental pixel
 * read into one bitmap.
 */
internal class AnimatedImageDecoder(bytes: ByteArray) : VideoFrameReader {
    private val codec: Codec = Codec.makeFromData(Data.makeFromBytes(bytes))
    private val bitmap: Bitmap = Bitmap().also { it.allocN32Pixels(codec.width, codec.height) }
    private val frameInfos = codec.framesInfo
    private var lastFrame = -1
    override val frameCount: Int = codec.frameCount.coerceAtLeast(1)

    override fun getTimestamp(index: Int): Long =
        VideoDecoderFactory.frameDelayFor(frameInfos.getOrNull(index)?.duration ?: 100)

    override fun getFrame(index: Int): Image {
        val info = frameInfos.getOrNull(index)
        // incremental decode: reuse the previous frame's pixels when this one only depends on it (-1 = no prior frame)
        val prevFrame = if (
            info != null && info.requiredFrame != -1 &&
            lastFrame == index - 1 && lastFrame >= info.requiredFrame &&
            frameInfos[lastFrame].disposalMethod != AnimationDisposalMode.RESTORE_PREVIOUS
        ) lastFrame else -1
        // A full redraw must start from transparent, or pixels from an earlier frame would show
        // through; a single-frame image needs no clearing.
        if (prevFrame == -1 && frameCount > 1) bitmap.erase(0x00000000)
        codec.readPixels(bitmap, index, prevFrame)
        lastFrame = index
        // The Image is built from the shared bitmap, which the next getFrame call overwrites.
        return Image.makeFromBitmap(bitmap)
    }

    override fun close() {
        bitmap.close()
        codec.close()
    }
}
