/*
 * Pulls one live stream through FFmpeg on a daemon reader thread, asking for BGRA video and 48 kHz
 * stereo 16-bit audio. Each video frame replaces the lock-guarded newest frame read through
 * withLatestFrame, and every 66 ms or more a fresh copy also goes to frameSink. Each audio chunk
 * is written to two ring buffers: pcmBuffer, which callers drain through readAudio, and
 * playBuffer, which a second daemon thread plays through a Java Sound line. Both threads start
 * during construction and stop once close clears running; a dropped connection marks the state
 * Lost and reconnects after a growing delay.
 */
package com.belvalor.desktop.media

import androidx.compose.runtime.mutableStateOf
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

/**
 * The live screen-share the partner is sending: one connection, decoded once, its frames handed
 * to the viewer and its audio played back here.
 */
class StreamPlayer(private val url: String) : AutoCloseable {

    // throttled copies of the decoded frames go to the renderer
    val frameSink = FrameRenderer()

    /**
     * Connecting is only the starting value; after a first success the reader thread moves between
     * Playing and Lost.
     */
    enum class ConnectionState { Connecting, Playing, Lost }

    /**
     * Compose state, so UI readers of connectionState recompose when the reader thread changes it.
     */
    private val state = mutableStateOf(ConnectionState.Connecting)
    val connectionState: ConnectionState get() = state.value

    @Volatile private var audioEnabled = true

    @Volatile private var volume = 0.8f

    /**
     * 192000 samples is 96000 stereo frames, two seconds at 48 kHz; each buffer receives every
     * sample, so draining one never starves the other.
     */
    private val pcmBuffer = AudioRingBuffer(192000) // drained by readAudio
    private val playBuffer = AudioRingBuffer(192000) // what this device plays out

    // newest decoded frame, guarded by lock
    private val lock = Any()
    private var latestFrame: VideoFrame2? = null

    @Volatile private var running = true

    /**
     * Both threads start inside the initializer, so any field they use must be declared above
     * these lines.
     */
    private val readThread = Thread(this::readFrames, "pickle-partner-read").apply { isDaemon = true; start() }

    private val playThread = Thread(this::playAudio, "pickle-partner-play").apply { isDaemon = true; start() }

    fun setAudioEnabled(enabled: Boolean) { audioEnabled = enabled }

    fun setVolume(value: Float) { volume = value }

    fun <T> withLatestFrame(block: (VideoFrame2?) -> T): T = synchronized(lock) { block(latestFrame) }

    /** Drains up to [n] samples of the partner's audio into [dst]; a backlog over 48000 samples is cut to the newest 12000 first. */
    fun readAudio(dst: ShortArray, n: Int = dst.size): Int {
        // At 50000 buffered samples, discard drops 38000 and leaves the newest 12000, an eighth of
        // a second.
        if (pcmBuffer.count > 48000) {
            pcmBuffer.discard(12000)
        }
        return pcmBuffer.read(dst, n)
    }

    private fun readFrames() {
        // Wait before reconnecting, in milliseconds, reset once a connection succeeds.
        var backoff = 1000L
        while (running) {
            NativeSetup.configure()
            val grabber = FFmpegFrameGrabber(url)
            grabber.imageMode = FrameGrabber.ImageMode.COLOR
            grabber.pixelFormat = 28 // AV_PIX_FMT_BGRA
            grabber.sampleFormat = 1 // AV_SAMPLE_FMT_S16
            grabber.sampleRate = 48000
            grabber.audioChannels = 2
            // real-time feed: keep latency low and don't stall on a slow read
            grabber.setOption("rw_timeout", "10000000")
            grabber.setOption("fflags", "nobuffer")

            var sentAtMs = 0L

            try {
                // A failed open throws into the catch below, which leads to the backoff and retry.
                grabber.startUnsafe()
                state.value = ConnectionState.Playing
                backoff = 1000L
                var buffer = ShortArray(0)

                while (running) {
                    // A null frame means the stream ended; breaking out releases the grabber and
                    // reconnects like an error.
                    val frame = grabber.grabFrame(true, true, true, false) ?: break
                    val image = frame.image?.firstOrNull() as? ByteBuffer
                    val samples = frame.samples?.firstOrNull() as? ShortBuffer
                    when {
                        image != null -> {
                            // Stride is bytes per row including padding, so total covers the whole
                            // BGRA buffer.
                            val total = frame.imageStride * frame.imageHeight
                            synchronized(lock) {
                                // reuse the previous frame's array when its size still matches
                                val buf = latestFrame?.pixels?.takeIf { it.size == total } ?: ByteArray(total)
                                image.position(0)
                                image.get(buf, 0, total)
                                latestFrame = VideoFrame2(buf, frame.imageWidth, frame.imageHeight, frame.imageStride)
                            }
                            val nowMs = System.currentTimeMillis()
                            // Copies go to the renderer at most about 15 times a second; each gets
                            // a new array, unlike latestFrame, whose array is reused.
                            if (nowMs - sentAtMs >= 66L) {
                                sentAtMs = nowMs
                                val buf = ByteArray(total)
                                image.position(0)
                                image.get(buf, 0, total)
                                frameSink.swapFrame(buf, frame.imageWidth, frame.imageHeight, frame.imageStride)
                            }
                        }
                        samples != null -> {
                            // Interleaved left and right samples, not frames.
                            val count = samples.remaining()
                            // The scratch array only grows, so steady chunk sizes cause no further
                            // allocation.
                            if (buffer.size < count) {
                                buffer = ShortArray(count)
                            }
                            samples.get(buffer, 0, count)
                            pcmBuffer.write(buffer, count)
                            playBuffer.write(buffer, count)
                        }
                    }
                }
            } catch (e: Throwable) {
                // connection dropped; fall through to reconnect
            }
            runCatching { grabber.stop() }
            runCatching { grabber.release() }

            // Skips the Lost state and the sleep when close has been called.
            if (!running) break
            state.value = ConnectionState.Lost
            Thread.sleep(backoff)
            // Delays run 1000, 2000, 4000, then stay at 5000 ms.
            backoff = (backoff * 2).coerceAtMost(5000L)
        }
    }

    private fun playAudio() {
        // 48 kHz, 16-bit, two channels, signed, little-endian, matching what the grabber produces.
        val format = AudioFormat(
            48000f,
            16,
            2,
            true,
            false,
        )
        var line: SourceDataLine? = null
        val pcm = ShortArray(AudioConfig.bufferSize)
        val bytes = ByteArray(pcm.size * 2)
        try {
            while (running) {
                if (!audioEnabled) {
                    // Emptied while muted, so re-enabling starts with current audio instead of a
                    // stale backlog.
                    playBuffer.clear()
                    Thread.sleep(20L)
                    continue
                }
                if (line == null) {
                    line = runCatching {
                        AudioSystem.getSourceDataLine(format).also {
                            // A 96000-byte line buffer holds 24000 stereo frames, half a second.
                            it.open(format, 96000)
                            it.start()
                        }
                    }.getOrNull()
                    // With no line available, retry once per second.
                    if (line == null) {
                        Thread.sleep(1000L)
                        continue
                    }
                }

                // More than 24000 samples (a quarter second) of lag is cut to the newest 12000.
                if (playBuffer.count > 24000) {
                    playBuffer.discard(12000)
                }
                val samplesRead = playBuffer.read(pcm)
                if (samplesRead == 0) {
                    Thread.sleep(5L)
                    continue
                }

                // apply the viewer volume, then pack as 16-bit little-endian for the line
                val gain = volume.coerceIn(0f, 1f)
                for (i in 0 until samplesRead) {
                    // With gain 0.5, sample 10000 becomes 5000; since gain is at most 1 the value
                    // stays in 16-bit range, written low byte first.
                    val s = (pcm[i] * gain).toInt()
                    bytes[i * 2] = s.toByte()
                    bytes[i * 2 + 1] = (s shr 8).toByte()
                }
                line.write(bytes, 0, samplesRead * 2)
            }
        } finally {
            line?.let {
                runCatching { it.stop() }
                runCatching { it.close() }
            }
        }
    }

    /**
     * Joins are bounded, and both threads are daemons, so a thread still blocked does not keep the
     * process alive.
     */
    override fun close() {
        running = false
        readThread.join(2000L)
        playThread.join(1000L)
    }
}
