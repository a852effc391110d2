/*
 * Loads numbered emoji from classpath WebP resources and hands them to Compose as ImageBitmaps.
 * When VideoDecoderFactory returns a reader, every frame is decoded along with its timing;
 * otherwise Skia decodes a single still image. Stills of the first frame go into an unbounded
 * concurrent map, native-size animations into one LRU map and 64-pixel-style rescaled animations
 * into another. getBitmap chooses the frame to show from EmojiClock's elapsed time. Any load
 * failure comes back as null because each loader runs inside runCatching.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belvalor.desktop.media.VideoDecoderFactory
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

object EmojiImageCache {
    private val bitmapCache = ConcurrentHashMap<Int, ImageBitmap>()

    class AnimatedEmoji(
        val images: List<ImageBitmap>,
        private val frameEnds: LongArray // exclusive end time of each frame
    ) {
        // Total loop length is the last cumulative end time, or 0 when there are no ends.
        val duration: Long get() = frameEnds.lastOrNull() ?: 0L

        fun getFrame(elapsed: Long): ImageBitmap {
            if (images.size <= 1 || duration <= 0) return images[0]
            // Example: ends [100, 250, 400] and elapsed 1000 give t = 200, and the first end above
            // 200 is 250, so frame 1 is shown.
            val t = elapsed % duration
            val idx = frameEnds.indexOfFirst { t < it }
            return images[if (idx >= 0) idx else 0]
        }
    }

    /**
     * Access-order mode (true) moves each read entry to the tail, so removeEldestEntry drops the
     * least recently used entry once more than 48 are held.
     */
    private class SmallFrameCache : LinkedHashMap<Int, AnimatedEmoji>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, AnimatedEmoji>?) = size > 48
    }

    private val smallFrameCache = SmallFrameCache()

    private class LargeFrameCache : LinkedHashMap<Int, AnimatedEmoji>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, AnimatedEmoji>?) = size > 96
    }

    private val largeFrameCache = LargeFrameCache()

    /**
     * %03d zero-pads the index, so 7 reads emoji/007.webp; a missing resource throws at !!, which
     * the callers' runCatching turns into null.
     */
    private fun readEmojiBytes(index: Int): ByteArray {
        return EmojiImageCache::class.java.classLoader
            .getResourceAsStream("emoji/%03d.webp".format(index))!!
            .use { it.readBytes() }
    }

    fun loadFrames(index: Int): AnimatedEmoji? {
        // Reads also take the lock because a get reorders an access-order map.
        synchronized(smallFrameCache) { smallFrameCache[index] }?.let { return it }
        return runCatching {
            val data = readEmojiBytes(index)
            val emoji = VideoDecoderFactory.decode(data)?.use { reader ->
                val ends = LongArray(reader.frameCount)
                var t = 0L
                val imgs = List(reader.frameCount) { i ->
                    t += reader.getTimestamp(i)
                    ends[i] = t
                    reader.getFrame(i).use { it.toComposeImageBitmap() }
                }
                AnimatedEmoji(imgs, ends)
            } ?: run {
                val bmp = Image.makeFromEncoded(data).toComposeImageBitmap()
                // An end of 0 makes duration 0, so getFrame always returns this single image.
                AnimatedEmoji(listOf(bmp), longArrayOf(0L))
            }
            synchronized(smallFrameCache) { smallFrameCache[index] = emoji }
            emoji
        }.getOrNull()
    }

    /** Returns a static bitmap of the first frame. */
    fun loadBitmap(index: Int): ImageBitmap? {
        // Lock-free and never evicted, unlike the two frame caches.
        bitmapCache[index]?.let { return it }
        return runCatching {
            val data = readEmojiBytes(index)
            val bmp = VideoDecoderFactory.decode(data)?.use { reader ->
                reader.getFrame(0).use { it.toComposeImageBitmap() }
            } ?: Image.makeFromEncoded(data).toComposeImageBitmap()
            bitmapCache[index] = bmp
            bmp
        }.getOrNull()
    }

    fun getBitmap(index: Int): ImageBitmap? {
        val animated = loadFrames(index) ?: return null
        return animated.getFrame(EmojiClock.elapsedMillis)
    }

    fun getCachedFrames(index: Int): AnimatedEmoji? =
        synchronized(largeFrameCache) { largeFrameCache[index] }

    /**
     * Entries are keyed by index only, so a later call with another size gets whatever size was
     * stored first.
     */
    fun loadScaledFrames(index: Int, size: Int = 64): AnimatedEmoji? {
        getCachedFrames(index)?.let { return it }
        return runCatching {
            val data = readEmojiBytes(index)
            val emoji = VideoDecoderFactory.decode(data)?.use { reader ->
                val ends = LongArray(reader.frameCount)
                var t = 0L
                val imgs = List(reader.frameCount) { i ->
                    t += reader.getTimestamp(i)
                    ends[i] = t
                    reader.getFrame(i).use { frame -> renderScaled(frame, size) }
                }
                AnimatedEmoji(imgs, ends)
            } ?: run {
                val scaled = Image.makeFromEncoded(data).use { renderScaled(it, size) }
                AnimatedEmoji(listOf(scaled), longArrayOf(0L))
            }
            synchronized(largeFrameCache) { largeFrameCache[index] = emoji }
            emoji
        }.getOrNull()
    }

    private fun renderScaled(image: Image, size: Int): ImageBitmap {
        // The whole source is stretched onto a size-by-size square without keeping its aspect
        // ratio, over a background cleared to transparent.
        return Surface.makeRasterN32Premul(size, size).use { surface ->
            surface.canvas.clear(0)
            surface.canvas.drawImageRect(
                image,
                org.jetbrains.skia.Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                org.jetbrains.skia.Rect.makeWH(size.toFloat(), size.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
            surface.makeImageSnapshot().use { it.toComposeImageBitmap() }
        }
    }
}
