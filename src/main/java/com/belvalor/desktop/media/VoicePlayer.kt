/*
 * Plays audio messages one at a time. First [play] resolves the source to a cached file on a
 * coroutine. Then a daemon thread decodes that file into 16-bit little-endian PCM and writes it to
 * a SourceDataLine. The Compose state fields expose source, progress and length to the UI. A
 * generation counter ties each thread to one play call: a thread whose generation is outdated
 * leaves its loop and leaves the shared state alone. The caller sets paused and pendingSeek, and
 * the thread reads them on each pass of its loop.
 */
package com.belvalor.desktop.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

/**
 * Plays one cached voice/audio message at a time: decodes the file to PCM via JavaCV, then plays the
 * PCM through the platform mixer. Calling [play] with the same source toggles pause/resume.
 */
object VoicePlayer {
    var currentSource: String? by mutableStateOf(null); private set
    var isPlaying: Boolean by mutableStateOf(false); private set
    var position: Int by mutableStateOf(0); private set      // ms
    var duration: Int by mutableStateOf(0); private set      // ms
    private var loading by mutableStateOf(false)
    // Bumped on every play/stop; a playback thread keeps running only while its generation is current.
    @Volatile private var generation = 0
    @Volatile private var paused = false
    @Volatile private var pendingSeek = -1L                  // µs, -1 = none

    fun seek(fraction: Float) {
        // The fraction is clamped to 0..1 and scaled from milliseconds to microseconds, so 0.5 of
        // an 8000 ms message gives 4,000,000 µs. The playback thread applies it before reading its
        // next frame.
        val micros = (fraction.coerceIn(0f, 1f) * duration * 1000).toLong()
        pendingSeek = micros
    }

    /** Fully stop any current playback. */
    fun stop() {
        // Changing the generation makes any running thread leave its loop at its next check,
        // without touching state.
        generation++
        reset()
    }

    private fun reset() {
        currentSource = null; isPlaying = false; loading = false
        position = 0; paused = false; pendingSeek = -1L
    }

    fun play(source: String, initialDuration: Int, scope: CoroutineScope, onError: (Throwable) -> Unit) {
        // The same source toggles pause instead of restarting. The thread keeps its line open and
        // polls every 40 ms while paused.
        if (source == currentSource) { paused = !paused; isPlaying = !paused; return }
        stop()
        // Taken after stop's increment, so only the thread started here matches the current value.
        val myGen = ++generation
        currentSource = source; duration = initialDuration; position = 0
        loading = true; paused = false; isPlaying = true

        scope.launch {
            val fileResult = runCatching { MediaCache.getCachedFile(source) }
            fileResult.onSuccess { file ->
                thread(isDaemon = true, name = "pickle-voice-player") { playFile(file, myGen, onError) }
            }
            fileResult.onFailure { ex ->
                if (myGen == generation) reset()
                onError(ex)
            }
        }
    }

    private fun playFile(file: File, myGen: Int, onError: (Throwable) -> Unit) {
        var line: javax.sound.sampled.SourceDataLine? = null
        try {
            NativeSetup.configure()
            FFmpegFrameGrabber(file).use { grabber ->
                grabber.sampleMode = FrameGrabber.SampleMode.SHORT
                grabber.start()
                // lengthInTime is in microseconds, so it is divided by 1000 to get milliseconds.
                // When it is known, it replaces initialDuration.
                if (grabber.lengthInTime > 0 && myGen == generation) duration = (grabber.lengthInTime / 1000).toInt()

                val channels = grabber.audioChannels.coerceAtLeast(1)
                // Signed little-endian 16-bit output matches the SHORT sample mode set above.
                val format = AudioFormat(grabber.sampleRate.toFloat(), 16, channels, true, false)
                line = AudioSystem.getSourceDataLine(format)
                val out = line!!
                out.open(format)
                out.start()

                if (myGen == generation) loading = false
                var byteBuf = ByteArray(0)
                while (myGen == generation) {
                    if (paused) { Thread.sleep(40); continue }
                    // Flushing drops audio still queued from before the jump, so the new position
                    // is heard at once.
                    if (pendingSeek >= 0) { grabber.setAudioTimestamp(pendingSeek); pendingSeek = -1L; out.flush() }
                    val frame = grabber.grabSamples() ?: break
                    // Only the first sample buffer is read, and frames without a ShortBuffer are
                    // skipped.
                    val shorts = frame.samples?.firstOrNull() as? java.nio.ShortBuffer ?: continue
                    val n = shorts.remaining()
                    // The buffer only grows, two bytes per sample; for example, 1024 shorts need
                    // 2048 bytes.
                    if (byteBuf.size < n * 2) byteBuf = ByteArray(n * 2)
                    java.nio.ByteBuffer.wrap(byteBuf).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts)
                    out.write(byteBuf, 0, n * 2)
                    position = (frame.timestamp / 1000).toInt()
                }
                // Drain only on a natural end, so a stop or switch is not delayed by queued audio.
                if (myGen == generation) out.drain()
            }
        } catch (t: Throwable) {
            if (myGen == generation) onError(t)
        } finally {
            runCatching { line?.stop() }
            runCatching { line?.close() }
            // Only the current thread resets, so an outdated one cannot wipe a newer playback's
            // state.
            if (myGen == generation) reset()
        }
    }
}
