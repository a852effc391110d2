/*
 * Opens an mp4 at construction with mono AAC at 44100 Hz and 64 kbps, encodes 16-bit sample
 * buffers passed to writeSamples, and finishes the file on close, so every write must come before
 * close.
 */
package com.belvalor.desktop.media

import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import java.io.File
import java.nio.ShortBuffer

/** Encodes pushed mono PCM frames to AAC-in-mp4. */
class AudioRecorder(private val file: File) : AutoCloseable {
    init {
        NativeSetup.configure()
    }

    private val recorder = FFmpegFrameRecorder(file, 1).apply {
        format = "mp4"
        audioCodec = avcodec.AV_CODEC_ID_AAC
        sampleRate = 44100
        audioBitrate = 64_000
        audioChannels = 1
        setOption("movflags", "+faststart")
        start()
    }

    /** Encodes only the first [count] samples of [samples]. */
    fun writeSamples(samples: ShortArray, count: Int) {
        // Rate and channel count repeat the recorder's settings; count must lie within
        // 0..samples.size.
        recorder.recordSamples(44100, 1, ShortBuffer.wrap(samples, 0, count))
    }

    override fun close() {
        recorder.stop()
        recorder.release()
    }
}
