/*
 * Streams captured frames to a MediaSink on one daemon thread and mixes audio into the same sink
 * on a second thread, which is started only once the first encoder has opened. start() launches
 * the video loop. That loop opens the source, sizes the encoder from the source's first
 * dimensions, then grabs, optionally swaps in a status frame, writes, and publishes per-second
 * stats. stop() clears running, joins both threads with timeouts and closes the encoder. The
 * volatile encoder field is shared: the video thread replaces it on reconnect, and the audio
 * thread writes to whichever sink is current.
 */
package com.belvalor.desktop.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.bytedeco.javacv.Frame

/**
 * Broadcasts captured video plus mixed primary and loopback audio to [url],
 * scaled so that its short side matches the preset.
 *
 * Self-healing: source capture is reopened until it succeeds, and the
 * encoder is reconnected with exponential backoff whenever the link drops or a
 * write fails. Only after [connectTimeout] of continuous failures does it give
 * up.
 */
class VideoBroadcaster(
    private val config: VideoPreset,
    private val url: String,
    private val format: String = "flv",
    private val grabberFactory: () -> FrameSource,
    private val primaryAudioFactory: (() -> SampleSource)? = null,
    private val loopbackFactory: (() -> SampleSource)? = null,
    private val options: List<String> = MediaMath.encoderNames,
    private val connectTimeout: Long = 85_000L,
    private val stableMs: Long = 8_000L,
    private val onLiveChanged: (Boolean) -> Unit = {},
    private val encoderFactory: ((Int, Int) -> MediaSink)? = null,
    private val labelProvider: (StatusIcon) -> Pair<String, String> = { "" to "" }
) {
    // Converts byte counts to bits in the per-second bitrate calculation.
    companion object { const val BITS_PER_BYTE = 8 }

    // Produces the UI preview bytes; it is fed at most once every 100 ms by the video loop.
    val converter = FrameRenderer()

    var state by mutableStateOf(StreamState.Idle)
        private set
    var errorMessage: String? by mutableStateOf(null)
        private set
    var statusText: String by mutableStateOf("")
        private set
    var videoLevel by mutableStateOf(0f)
        private set
    var audioLevel by mutableStateOf(0f)
        private set
    var playbackMode by mutableStateOf<StatusIcon?>(null)
    var videoMuted by mutableStateOf(false)
    var audioMuted by mutableStateOf(false)
    var videoVolume by mutableStateOf(1f)
    var audioVolume by mutableStateOf(1f)
    // A plain field rather than Compose state; the setter reaches the current sink, and
    // openEncoder reapplies it to each new sink so muting survives reconnects.
    var muted = false
        set(value) {
            field = value
            encoder?.setMuted(value)
        }

    var frameCount by mutableStateOf(0L)
        private set

    // Receives every successfully written video frame and every mixed audio block, so both loops
    // read it.
    @Volatile
    var frameListener: CostreamMixer? = null

    // Gets raw captured frames only while playbackMode is null; its exceptions are swallowed.
    @Volatile
    var realFrameSink: ((Frame) -> Unit)? = null

    @Volatile
    var audioListener: AudioMixer? = null

    // Scales the audioListener contribution, clamped to 0..1 and forced to 0 during Pause.
    @Volatile private var monitorVolume = 1f

    var stats by mutableStateOf(LiveStats(0, null, 0L, 0L))
        private set
    var primaryFailed by mutableStateOf(false)
        private set
    var loopbackFailed by mutableStateOf(false)
        private set
    var loopbackOk by mutableStateOf<Boolean?>(null)
        private set

    // Checked by both loops and by retryWithBackoff; cleared by stop() and by the video loop's
    // finally block, so a video failure also ends the audio loop.
    @Volatile private var running = false

    @Volatile private var encoder: MediaSink? = null
    // Absolute time limit for retryWithBackoff; it is reset before each source open and on losing
    // live status, but not when a write fails before Live was announced.
    @Volatile private var deadline = 0L

    // Placeholder frames per status icon, reused while the frame size stays the same.
    private val statusFrames = HashMap<StatusIcon, Frame>()

    private var videoThread: Thread? = null
    private var audioThread: Thread? = null

    // Only the video thread starts here; the audio thread waits until an encoder exists.
    fun start() {
        if (running) return
        running = true
        state = StreamState.Connecting
        errorMessage = null
        videoThread = thread(isDaemon = true, name = "pickle-broadcast-video") { runVideoLoop() }
    }

    // videoThread is joined before audioThread is read, because the video loop is what assigns
    // audioThread; the joins can time out, after which teardown still proceeds.
    fun stop() {
        running = false
        videoThread?.join(3000)
        audioThread?.join(1000)
        videoThread = null
        audioThread = null
        runCatching { encoder?.close() }
        encoder = null
        state = StreamState.Idle
    }

    private fun runVideoLoop() {
        var grabber: FrameSource? = null
        try {
            deadline = System.currentTimeMillis() + connectTimeout
            // A null result means retries gave up, and retryWithBackoff has already set Failed if
            // still running.
            var source = openSource() ?: return
            grabber = source
            // Computed once and reused for every encoder reopen, even after the source is
            // reopened.
            val (dstW, dstH) = MediaMath.fitDimensions(source.width, source.height, config.shortSide)
            var encoder = openEncoder(dstW, dstH) ?: return
            this.encoder = encoder
            audioThread = thread(isDaemon = true, name = "pickle-broadcast-audio") { runAudioLoop() }

            var connectedAt = System.currentTimeMillis()
            var announcedLive = false
            var windowStart = System.currentTimeMillis()
            var windowFrames = 0
            var lastBytes: Long? = null
            var dropped = 0L
            var lastUiConvert = 0L
            var converted: ByteArray? = null

            while (running) {
                // An exception and a null frame are handled alike: the source is closed and
                // reopened under a fresh deadline.
                val frame = runCatching { source.grabFrame() }.getOrNull()
                if (frame == null) {
                    runCatching { source.close() }
                    grabber = null
                    deadline = System.currentTimeMillis() + connectTimeout
                    source = openSource() ?: return
                    grabber = source
                    continue
                }

                // Read once so the sink choice and the output frame agree for this iteration.
                val mode = playbackMode
                if (mode == null) {
                    val sink = realFrameSink
                    if (sink != null) runCatching { sink(frame) }
                }
                val output = if (mode == null) frame
                    else statusFrame(mode, frame.imageWidth, frame.imageHeight)

                val now = System.currentTimeMillis()
                // Throttles preview conversion to about ten per second, reusing the previous
                // buffer.
                if (now - lastUiConvert >= 100L) {
                    lastUiConvert = now
                    converted = convertImage(output, converted)
                }

                try {
                    encoder.writeFrame(output)
                    frameCount++
                    windowFrames++
                    frameListener?.submitFrame(output)
                } catch (_: Throwable) {
                    // The shared field is cleared first so the audio thread skips writing while
                    // this sink closes.
                    this.encoder = null
                    runCatching { encoder.close() }
                    // Only a live stream reports going offline; it also starts a fresh deadline
                    // for reconnecting.
                    if (announcedLive) {
                        announcedLive = false
                        deadline = now + connectTimeout
                        onLiveChanged(false)
                    }
                    state = StreamState.Reconnecting
                    encoder = openEncoder(dstW, dstH) ?: return
                    this.encoder = encoder
                    // stableMs must elapse again on the new encoder before Live is announced.
                    connectedAt = System.currentTimeMillis()
                    continue
                }

                // Example at fps 30: 28 frames in 1.02 s gives 30.6 expected, so 2 are counted
                // dropped, and 28 / 1.02 = 27.45 reports 27 fps.
                if (now - windowStart >= 1000) {
                    val bytes = encoder.bytesWritten()
                    val elapsedSec = (now - windowStart) / 1000f
                    // lastBytes holds the previous bytesWritten(). Example: 250,000
                    // bytes over 1.0 s gives 250000 * 8 / 1000 = 2000 kbit/s. A counter that went
                    // backwards (new encoder) yields null.
                    val bitrate = if (bytes != null && lastBytes != null && bytes >= lastBytes)
                        ((bytes - lastBytes) * BITS_PER_BYTE / 1000f / elapsedSec).toInt() else null
                    if (announcedLive) {
                        // Shortfalls are counted only once live, so startup slowness is not
                        // counted.
                        dropped += ((config.fps * elapsedSec) - windowFrames).toLong().coerceAtLeast(0)
                    }
                    stats = LiveStats((windowFrames / elapsedSec).toInt(), bitrate, dropped, frameCount)
                    windowStart = now
                    windowFrames = 0
                    lastBytes = bytes
                }

                // With stableMs 8000, Live is announced after 8 s of writes with no failure since
                // connectedAt.
                if (!announcedLive && now - connectedAt >= stableMs) {
                    announcedLive = true
                    state = StreamState.Live
                    onLiveChanged(true)
                }
            }
        } catch (t: Throwable) {
            // Exceptions after stop() are not reported as failures.
            if (running) {
                errorMessage = t.message
                state = StreamState.Failed
            }
        } finally {
            running = false
            runCatching { grabber?.close() }
        }
    }

    // One cached frame per icon, replaced when the requested size differs.
    private fun statusFrame(icon: StatusIcon, width: Int, height: Int): Frame {
        val cached = statusFrames[icon]
        if (cached != null && cached.imageWidth == width && cached.imageHeight == height) {
            return cached
        }
        val (title, subtitle) = labelProvider(icon)
        val rendered = StatusIconRenderer.renderIcon(icon, width, height, title, subtitle)
        statusFrames[icon] = rendered
        return rendered
    }

    private fun runAudioLoop() {
        // A failing factory sets its flag; a missing factory just yields no source and leaves the
        // flag false.
        val primary = runCatching { primaryAudioFactory?.invoke() }
            .onFailure { primaryFailed = true }.getOrNull()
        val loopback = runCatching { loopbackFactory?.invoke() }
            .onFailure { loopbackFailed = true }.getOrNull()
        val wasapi = loopback as? WasapiLoopback
        // True with no loopback, false for a loopback that is not WASAPI, otherwise whatever
        // WasapiLoopback reports.
        loopbackOk = if (wasapi != null) wasapi.isActive else loopback == null
        val slot = ShortArray(AudioConfig.bufferSize)
        val mixed = ShortArray(AudioConfig.bufferSize)
        var nextFrame = System.nanoTime()

        try {
            while (running) {
                // Each block starts from silence so nothing from the previous block carries over.
                mixed.fill(0)
                if (primary != null) {
                    // slot is reused for both sources, so each read is mixed before the next one
                    // overwrites it.
                    val read = primary.readSamples(slot)
                    videoLevel = AudioConfig.mixInto(mixed, slot, read,
                        if (videoMuted || playbackMode == StatusIcon.Pause) 0f
                        else videoVolume.coerceIn(0f, 1f))
                }
                if (loopback != null) {
                    val read = loopback.readSamples(slot)
                    audioLevel = AudioConfig.mixInto(mixed, slot, read,
                        if (audioMuted || playbackMode == StatusIcon.Pause) 0f
                        else audioVolume.coerceIn(0f, 1f))
                    // An ended loopback is flagged but still read on later iterations.
                    if (loopback.isEnded()) loopbackFailed = true
                }
                audioListener?.mixInto(mixed, mixed.size,
                    if (playbackMode == StatusIcon.Pause) 0f else monitorVolume.coerceIn(0f, 1f))
                // The whole block is written whatever each read returned; write errors and a null
                // encoder during reconnect are ignored.
                runCatching { encoder?.writeAudio(mixed, mixed.size) }
                frameListener?.let {
                    it.setMuted(playbackMode == StatusIcon.Pause)
                    it.processAudio(mixed, mixed.size)
                }

                // Pace the loop to one 20 ms audio block per iteration.
                nextFrame += 20_000_000L
                // The target advances by a fixed 20 ms rather than from now, so drift does not
                // build up; if 5 ms of work was done the sleep is 15 ms, and a late loop skips
                // sleeping to catch up.
                val sleepMs = (nextFrame - System.nanoTime()) / 1_000_000
                if (sleepMs > 0) Thread.sleep(sleepMs)
            }
        } finally {
            runCatching { primary?.close() }
            runCatching { loopback?.close() }
        }
    }

    // Returns reuse unchanged when the frame has no byte buffer in its first plane.
    private fun convertImage(frame: Frame, reuse: ByteArray?): ByteArray? {
        val buf = frame.image?.firstOrNull() as? ByteBuffer ?: return reuse
        // Stride times height covers row padding: stride 1920 and height 1080 copies 2,073,600
        // bytes.
        val size = frame.imageStride * frame.imageHeight
        val out = if (reuse != null && reuse.size == size) reuse else ByteArray(size)
        // Rewinds because get advances the position, which would otherwise be left at the end by
        // an earlier read.
        buf.position(0)
        buf.get(out, 0, size)
        return converter.swapFrame(out, frame.imageWidth, frame.imageHeight, frame.imageStride)
    }

    private fun openSource(): FrameSource? = retryWithBackoff {
        grabberFactory().also { it.start() }
    }

    private fun openEncoder(width: Int, height: Int): MediaSink? = retryWithBackoff {
        val sink = encoderFactory?.invoke(width, height)
            ?: FfmpegRecorderSink(url, format, width, height, config, options)
        try {
            sink.start()
        } catch (t: Throwable) {
            // A sink whose start failed is closed before the error goes to the retry loop.
            runCatching { sink.close() }
            throw t
        }
        statusText = sink.name
        if (muted) sink.setMuted(true)
        sink
    }

    // Retries until the factory succeeds, the broadcast stops or the deadline passes.
    private fun <T : Any> retryWithBackoff(factory: () -> T): T? {
        // The waits run 500, 1000, 2000, 4000, then 5000 ms for every later attempt.
        var backoff = 500L
        var lastError: Throwable? = null
        while (running && System.currentTimeMillis() < deadline) {
            val attempt = runCatching(factory)
            val result = attempt.getOrNull()
            if (result != null) return result
            lastError = attempt.exceptionOrNull()
            Thread.sleep(backoff)
            backoff = (backoff * 2).coerceAtMost(5000L)
        }
        // Stopping during retries returns null without reporting an error.
        if (running) {
            errorMessage = lastError?.message ?: "Timed out"
            state = StreamState.Failed
        }
        return null
    }
}
