package com.belvalor.desktop.media

import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/**
 * A destination for captured media that consumes video frames and audio samples.
 */
interface MediaSink : AutoCloseable {

    /** Short log-friendly identifier. */
    val name: String

    /** Begin accepting media. */
    fun start()

    /** Deliver one video frame. */
    @Throws(FFmpegFrameRecorder.Exception::class)
    fun writeFrame(frame: Frame)

    /** Deliver interleaved signed-16-bit PCM ([frames] frames). */
    @Throws(FFmpegFrameRecorder.Exception::class)
    fun writeAudio(samples: ShortArray, frames: Int)

    /** Pause/resume passing audio through. */
    fun setMuted(muted: Boolean) {}

    /** Bytes this sink has written so far, or null if it receives none. */
    fun bytesWritten(): Long? = null
}
