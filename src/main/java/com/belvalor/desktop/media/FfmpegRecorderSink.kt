/*
 * Encodes BGRA video frames and interleaved 16-bit stereo audio into a file through an
 * FFmpegFrameRecorder. start() chooses the encoder: it tries each listed H.264 encoder and keeps
 * the first one that exists and opens. createRecorder gives every candidate the preset's frame
 * rate and bitrate plus options for its encoder family. Writes, muting, byte counting and close
 * all hold one lock, so the recorder is never replaced or released in the middle of a write.
 * Muting drops every write, and the muted span is later left out of the video timestamps.
 */
package com.belvalor.desktop.media

import java.nio.ShortBuffer
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/**
 * MediaSink backed by FFmpegFrameRecorder: when started it tries the given H.264
 * encoders in order and keeps the first one that opens. While paused, frames and
 * audio are dropped and the paused time is left out of the timestamps.
 */
class FfmpegRecorderSink(
    private val outputPath: String,
    private val format: String,
    private val width: Int,
    private val height: Int,
    private val profile: VideoPreset,
    private val encoderNames: List<String> = MediaMath.encoderNames,
    private val bitrateKbps: Int = profile.kbps,
    private val optionsInitializer: (FFmpegFrameRecorder) -> Unit = {},
) : MediaSink {

    // Guards recorder and both pause fields against concurrent writers, mute calls and close.
    private val lock = Any()
    private var recorder: FFmpegFrameRecorder? = null
    @Volatile
    private var pausedAtNanos = 0L  // 0 = not paused
    // Example: start at nanoTime 1 s, mute at 3 s and unmute at 5 s move this to 3 s. A frame at 6
    // s is then stamped 3,000,000 µs, which is 2 s before the pause plus 1 s after it.
    private var pauseOffsetNanos = 0L  // start time, moved forward by every pause
    private var encoderNameUsed = ""

    // Empty until start succeeds, then the name of the encoder that opened.
    override val name: String
        get() = encoderNameUsed

    override fun start() {
        NativeSetup.configure()
        var lastError: Throwable? = null
        for (candidate in encoderNames) {
            // Encoders that the linked FFmpeg build lacks are skipped without creating a recorder.
            if (avcodec.avcodec_find_encoder_by_name(candidate) == null) continue
            val recorder = createRecorder(candidate)
            val started = runCatching { recorder.start() }
            if (started.isSuccess) {
                this.recorder = recorder
                encoderNameUsed = candidate
                pauseOffsetNanos = System.nanoTime()
                return
            }
            // A failed candidate is released and the next one is tried. If every candidate fails,
            // the last error is thrown; if none exist, an IllegalStateException is thrown.
            lastError = started.exceptionOrNull()
            runCatching { recorder.release() }
        }
        throw (lastError ?: IllegalStateException("No H.264 encoder is available"))
    }

    private fun createRecorder(codec: String): FFmpegFrameRecorder {
        // The fourth argument is the audio channel count, which matches the stereo samples passed
        // to writeAudio.
        val recorder = FFmpegFrameRecorder(outputPath, width, height, 2)
        recorder.format = format
        recorder.videoCodecName = codec
        // libopenh264 gets planar YUV420P, and every other encoder gets NV12.
        recorder.pixelFormat =
            if (codec == "libopenh264") {
                avutil.AV_PIX_FMT_YUV420P
            } else {
                avutil.AV_PIX_FMT_NV12
            }
        recorder.frameRate = profile.fps.toDouble()
        // Sets one keyframe interval per second of video, e.g. 30 frames at 30 fps. The bitrate is
        // converted from kbps, so 6000 becomes 6,000,000.
        recorder.gopSize = profile.fps
        recorder.videoBitrate = bitrateKbps * 1_000

        // Low-latency settings per encoder family.
        when (codec) {
            "h264_amf" -> {
                recorder.setVideoOption("usage", "lowlatency")
                recorder.setVideoOption("rc", "cbr")
            }
            "h264_qsv" -> {
                recorder.setVideoOption("preset", "veryfast")
            }
            "h264_nvenc" -> {
                recorder.setVideoOption("preset", "p4")
                recorder.setVideoOption("tune", "ll")
                recorder.setVideoOption("rc", "cbr")
            }
            "h264_mf" -> {
                recorder.setVideoOption("rate_control", "cbr")
            }
        }
        // With no B-frames, frames are encoded in display order.
        recorder.maxBFrames = 0
        recorder.setAudioCodec(86018)
        recorder.sampleRate = 48_000
        recorder.audioChannels = 2
        recorder.setAudioBitrate(160_000)
        // Runs last, so it can override any setting above.
        optionsInitializer(recorder)
        return recorder
    }

    override fun setMuted(muted: Boolean) {
        synchronized(lock) {
            // Repeated mute or unmute calls change nothing, so each pause is counted once.
            if (muted && pausedAtNanos == 0L) {
                pausedAtNanos = System.nanoTime()
            } else if (!muted && pausedAtNanos != 0L) {
                pauseOffsetNanos += System.nanoTime() - pausedAtNanos
                pausedAtNanos = 0L
            }
        }
    }

    override fun writeFrame(frame: Frame) {
        synchronized(lock) {
            if (pausedAtNanos != 0L) return
            val recorder = this.recorder ?: return
            // Microseconds since start, without the paused time; never moves backwards.
            val stamp = (System.nanoTime() - pauseOffsetNanos) / 1000
            // If the computed time is not ahead of the recorder's current timestamp, that
            // timestamp is left as it is.
            if (stamp > recorder.timestamp) recorder.timestamp = stamp
            recorder.record(frame, avutil.AV_PIX_FMT_BGRA)
        }
    }

    override fun writeAudio(samples: ShortArray, count: Int) {
        synchronized(lock) {
            if (pausedAtNanos != 0L) return
            // count is the number of shorts, i.e. interleaved left/right values, taken from the
            // start of samples. The call does nothing before start.
            recorder?.recordSamples(48_000, 2, ShortBuffer.wrap(samples, 0, count))
        }
    }

    // Bytes written to the output so far, falling back to the stream position; null before
    // start or if the field can't be read.
    override fun bytesWritten(): Long? =
        synchronized(lock) {
            val recorder = this.recorder ?: return null
            runCatching {
                // Reads the recorder's private oc field by reflection; any exception there yields
                // null.
                val field = FFmpegFrameRecorder::class.java.getDeclaredField("oc")
                field.isAccessible = true
                val context = field.get(recorder) as? AVFormatContext ?: return null
                val output = context.pb() ?: return null
                val bytesWritten = output.bytes_written()
                if (bytesWritten > 0) bytesWritten else output.pos()
            }.getOrNull()
        }

    override fun close() {
        synchronized(lock) {
            // Each step is caught on its own, so release still runs if stop throws. Clearing
            // recorder turns later writes into no-ops.
            runCatching { recorder?.stop() }
            runCatching { recorder?.release() }
            recorder = null
        }
    }
}
