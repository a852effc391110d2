package com.belvalor.desktop.media

import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame

/**
 * A producer of live video frames. Implementations own any native resources.
 */
interface FrameSource : AutoCloseable {
    /**
     * Width and height are in pixels of the frames this source produces.
     */
    val width: Int
    val height: Int

    /** Open the underlying capture device. */
    fun start()

    /** Grab the next frame, or null when none is available. */
    @Throws(FFmpegFrameGrabber.Exception::class)
    fun grabFrame(): Frame?
}
