package com.belvalor.desktop.media

import org.jetbrains.skia.Image

/**
 * A reader of timed frames: a native video decoder, or the GIF fallback.
 */
interface VideoFrameReader : AutoCloseable {
    val frameCount: Int

    /**
     * Timestamp of the frame at index; valid indexes run from 0 until frameCount.
     */
    fun getTimestamp(index: Int): Long

    fun getFrame(index: Int): Image
}
