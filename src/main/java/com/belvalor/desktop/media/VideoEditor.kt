/*
 * Decodes a clip with a frame grabber and can reframe each image through FrameScaler. It writes
 * the video and audio to an MP4 recorder built by createRecorder. trimVideo seeks to the cut
 * start, forwards frames until the end timestamp and reports progress. If the trim is cancelled or
 * fails, the partial output is deleted. NativeSetup.configure is called before any grabber is
 * opened.
 */
package com.belvalor.desktop.media

import java.io.File
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.FrameGrabber

/**
 * Reads durations of video files and trims and re-encodes them with JavaCV / FFmpeg,
 * using the first H.264 encoder from [MediaMath.encoderNames] that can be started.
 */
object VideoEditor {

    /**
     * Bounds are in milliseconds of the source; mute drops audio, and a null vertical keeps the
     * source frame size.
     */
    data class Cut(
        val startMillis: Long,
        val endMillis: Long,
        val mute: Boolean,
        val vertical: Vertical?,
    )

    enum class VerticalMode { Crop, Blur }

    data class Vertical(
        val mode: VerticalMode,
        val center: Float,
    )

    /**
     * Any failure while opening or probing the file yields 0 instead of an exception, and the
     * grabber is stopped and released either way.
     */
    fun getDurationMillis(file: File): Long = runCatching {
        NativeSetup.configure()
        val grabber = FFmpegFrameGrabber(file)
        try {
            grabber.startUnsafe()
            // lengthInTime is in microseconds.
            grabber.lengthInTime / 1000L
        } finally {
            runCatching { grabber.stop() }
            runCatching { grabber.release() }
        }
    }.getOrElse { 0L }

    fun trimVideo(
        input: File,
        output: File,
        cut: Cut,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        // Equal or reversed bounds throw IllegalArgumentException before any native setup or file
        // access.
        require(cut.endMillis > cut.startMillis) { "The end is before the start" }
        NativeSetup.configure()

        val grabber = FFmpegFrameGrabber(input)
        grabber.setImageMode(FrameGrabber.ImageMode.COLOR)
        // Frames are decoded as BGRA; the same format is passed to the recorder.
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGRA)
        grabber.setSampleMode(FrameGrabber.SampleMode.SHORT)
        grabber.startUnsafe()

        var recorder: FFmpegFrameRecorder? = null
        var scaler: FrameScaler? = null
        var completed = false
        try {
            // Muting works by never grabbing audio and giving the recorder zero audio channels.
            val hasAudio = grabber.audioChannels > 0 && !cut.mute

            // Missing or implausible probe values fall back to defaults: a frame rate outside
            // 1–240 becomes 30, and a bitrate outside 500–40000 kbps becomes 8000, so 120000000
            // bps becomes 8000 kbps.
            val fps = grabber.videoFrameRate.takeIf { it in 1.0..240.0 } ?: 30.0
            val rawVideoBitrate = grabber.videoBitrate
            val videoBitrateKbps = (rawVideoBitrate / 1_000)
                .takeIf { it in 500..40_000 } ?: 8_000

            scaler = cut.vertical?.let {
                FrameScaler(it, grabber.imageWidth, grabber.imageHeight)
            }
            // When reframing, the output size comes from the scaler; otherwise the source
            // dimensions are used.
            val (outWidth, outHeight) = scaler?.let { it.width to it.height }
                ?: (grabber.imageWidth to grabber.imageHeight)

            recorder = createRecorder(
                output = output,
                width = outWidth,
                height = outHeight,
                frameRate = fps,
                bitrateKbps = videoBitrateKbps,
                audioChannels = if (hasAudio) grabber.audioChannels else 0,
                sampleRate = grabber.sampleRate,
            )

            val startUs = cut.startMillis * 1000
            val endUs = cut.endMillis * 1000
            // Seeking can land before the start, so any earlier frames are skipped in the loop
            // below.
            if (startUs > 0) {
                grabber.timestamp = startUs
            }

            // Progress is relative to the cut span: a cut of 2000–12000 ms with a frame at 7 s
            // gives (7e6−2e6)/1e7 = 0.5.
            val totalDurationUs = (endUs - startUs).toFloat()

            while (!isCancelled()) {
                // Null means end of stream, and audio samples are requested only when hasAudio is
                // set.
                val frame = grabber.grabFrame(hasAudio, true, true, false) ?: break
                val ts = frame.timestamp
                if (ts < startUs) continue
                if (ts > endUs) break
                val relativeTs = ts - startUs

                if (frame.image != null) {
                    // Only move the recorder timestamp forward.
                    if (relativeTs > recorder.timestamp) {
                        recorder.timestamp = relativeTs
                    }
                    val rendered = scaler?.renderFrame(frame) ?: frame
                    recorder.record(rendered, avutil.AV_PIX_FMT_BGRA)
                    onProgress((relativeTs / totalDurationUs).coerceIn(0f, 1f))
                } else if (frame.samples != null && hasAudio) {
                    recorder.record(frame)
                }
            }
            // A cancel seen after the loop still counts as incomplete, so the output gets deleted.
            completed = !isCancelled()
        } finally {
            // Each cleanup step is wrapped so one failure cannot skip the rest, and the recorder
            // is closed before the file may be deleted.
            runCatching { recorder?.stop() }
            runCatching { recorder?.release() }
            runCatching { grabber.stop() }
            runCatching { grabber.release() }
            scaler?.close()
            if (!completed) {
                output.delete()
            }
        }
        // This runs whenever no exception escaped, which includes after a cancellation.
        onProgress(1f)
    }

    private fun createRecorder(
        output: File,
        width: Int,
        height: Int,
        frameRate: Double,
        bitrateKbps: Int,
        audioChannels: Int,
        sampleRate: Int,
    ): FFmpegFrameRecorder {
        var lastError: Throwable? = null
        // Encoders are tried in MediaMath.encoderNames order and skipped when absent from the
        // FFmpeg build; if one fails to start, its recorder is released and the next is tried.
        for (encoderName in MediaMath.encoderNames) {
            if (avcodec.avcodec_find_encoder_by_name(encoderName) == null) continue
            val recorder = FFmpegFrameRecorder(output, width, height, audioChannels)
            recorder.format = "mp4"
            recorder.videoCodecName = encoderName
            val isOpenH264 = encoderName == "libopenh264"
            // libopenh264 is given planar YUV420P, and every other encoder is given NV12.
            recorder.pixelFormat = if (isOpenH264) {
                avutil.AV_PIX_FMT_YUV420P
            } else {
                avutil.AV_PIX_FMT_NV12
            }
            recorder.frameRate = frameRate
            // This sets one keyframe per whole-number frame rate, at least 1, so 29.97 fps gives a
            // GOP of 29.
            recorder.gopSize = frameRate.toInt().coerceAtLeast(1)
            recorder.videoBitrate = bitrateKbps * 1_000
            recorder.setMaxBFrames(0)
            if (audioChannels > 0) {
                recorder.audioCodec = avcodec.AV_CODEC_ID_AAC
                recorder.sampleRate = sampleRate
                recorder.audioChannels = audioChannels
                recorder.audioBitrate = 160_000
            }
            // faststart places the MP4 index at the head of the file when the recorder finishes.
            recorder.setOption("movflags", "+faststart")
            try {
                recorder.start()
                return recorder
            } catch (t: Throwable) {
                lastError = t
                runCatching { recorder.release() }
            }
        }
        // The error from the last encoder that failed to start is rethrown; if no encoder was
        // found, a generic error is thrown instead.
        throw lastError ?: IllegalStateException("No H.264 encoder is available")
    }
}
