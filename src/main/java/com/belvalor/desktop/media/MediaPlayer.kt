/*
 * Plays a media url with FFmpeg through JavaCV and publishes playback state, position, duration
 * and quality as Compose state. For live streams, load fetches and parses the HLS master playlist
 * first. startPlayback then increments a generation counter and starts a retry thread that runs
 * decodeStream. Every worker loop exits once the generation it captured no longer matches, so
 * quality changes, live pause, markEnded and close stop old work by incrementing it. decodeStream
 * fills bounded video and audio queues from the grabber. One thread writes audio to a Java Sound
 * line, and another presents each video frame when an AudioClock says it is due. A seek is a
 * microsecond target that the decode loop picks up, clearing the queues and the clock before it
 * repositions.
 */
package com.belvalor.desktop.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGRA
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameGrabber

/**
 * FFmpeg-based player:
 * - VOD: decodes the given url directly.
 * - Live: HLS variant selection, switching down when the stream stalls.
 * - Video is paced by the audio line's progress, or by wall time without audio.
 */
class MediaPlayer(
    private val live: Boolean,
    private val silent: Boolean = false,
    private val loop: Boolean = false
) : AutoCloseable {
    /**
     * Receives each presented frame from the video thread through swapFrame, and close resets it.
     */
    val converter = FrameRenderer()

    var state by mutableStateOf(PlaybackState.Idle)
        private set

    var isMuted by mutableStateOf(false)
    /**
     * The audio thread reads this once per audio frame, so a change affects the next written
     * chunk; values outside 0..1 are clamped there.
     */
    var volume by mutableStateOf(1f)    // 0..1
    var position by mutableStateOf(0L)      // ms
        private set
    var duration by mutableStateOf(0L)      // ms (vod)
        private set

    var qualities by mutableStateOf<List<Int>>(emptyList())
        private set
    var preferredQuality by mutableStateOf<Int?>(null)
        private set
    var currentQuality by mutableStateOf(0)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    @Volatile private var generation = 0
    @Volatile private var paused = false
    @Volatile private var closed = false
    /**
     * In microseconds, the unit the grabber's setTimestamp takes; -1 means no seek is pending.
     */
    @Volatile private var seekTarget = -1L  // consumed by the active stream
    @Volatile private var currentUrl: String? = null
    /**
     * Written by load and read by selectEntry and, during live stalls, by the video thread.
     */
    private var entries: List<HlsVariant> = emptyList()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun load(url: String) {
        currentUrl = url
        state = PlaybackState.Connecting
        error = null
        if (live) {
            // Any HTTP failure, non-success status or parse exception leaves entries empty, so
            // qualities is empty as well.
            entries = withContext(Dispatchers.IO) {
                runCatching {
                    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (response.isSuccessful) HlsPlaylistParser.parseVariants(response.body!!.string(), url)
                        else emptyList()
                    }
                }.getOrDefault(emptyList())
            }
            // Drops non-positive qualities and duplicates, so two variants with the same quality
            // show up as one choice.
            qualities = entries.map { it.quality }.filter { it > 0 }.distinct()
        }
        // For VOD, entries stays empty; startPlayback then falls back to currentUrl when the
        // selected variant is null.
        startPlayback(selectEntry())
    }

    private fun selectEntry(): HlsVariant? {
        val preference = preferredQuality
        // A preference that no variant matches yields null, and startPlayback then plays
        // currentUrl itself.
        return if (preference != null) entries.firstOrNull { it.quality == preference }
        else HlsPlaylistParser.pickBestVariant(entries)
    }

    fun selectQuality(quality: Int?) {
        if (quality == preferredQuality) return
        preferredQuality = quality
        // While paused, only the preference is stored; for live streams the next resume calls
        // startPlayback(selectEntry()) and picks it up.
        if (state != PlaybackState.Idle && !paused) startPlayback(selectEntry())
    }

    fun togglePause() {
        // Restarting from Ended begins a new decode of the current selection rather than
        // unpausing, because markEnded has already stopped the old threads.
        if (state == PlaybackState.Ended) {
            seekTarget = -1
            paused = false
            startPlayback(selectEntry())
            return
        }
        paused = !paused
        when {
            paused -> {
                state = PlaybackState.Paused
                // The live decode loop does not sleep on pause, so pausing stops its threads;
                // resuming (next branch) reconnects from the chosen variant.
                if (live) generation++
            }
            live -> startPlayback(selectEntry())
            else -> state = PlaybackState.Playing
        }
    }

    fun seek(fraction: Float) {
        if (duration <= 0) return
        // Converts the fraction of the millisecond duration into microseconds, e.g. 0.5 of 120000
        // ms gives 60000000. Does nothing until decodeStream has set a positive duration.
        seekTarget = (fraction.coerceIn(0f, 1f) * duration * 1000).toLong()
    }

    fun markEnded() {
        // Stops every thread of the current generation; without this they would keep decoding
        // after the state reads Ended.
        generation++
        paused = false
        state = PlaybackState.Ended
    }

    override fun close() {
        // closed stops the retry loop from starting another attempt, and the generation bump ends
        // the running one.
        closed = true
        generation++
        converter.reset()
        state = PlaybackState.Idle
    }

    private fun startPlayback(variant: HlsVariant?) {
        // A live variant's own url takes precedence; with no variant and no loaded url there is
        // nothing to play.
        val url = variant?.url ?: currentUrl ?: return
        // Capturing the incremented value is what lets older threads see they are stale and
        // return.
        val gen = ++generation
        paused = false
        seekTarget = -1L
        currentQuality = variant?.quality ?: 0
        // A quality switch during playback keeps showing Playing instead of flashing Connecting.
        if (state != PlaybackState.Playing) state = PlaybackState.Connecting
        thread(isDaemon = true, name = "pickle-video-$gen") { runWithRetries(url, gen, variant?.quality ?: 0) }
    }

    private fun runWithRetries(url: String, gen: Int, quality: Int) {
        var attempt = 0
        // Each pass is one full decodeStream call. The loop ends when this generation is replaced
        // or the player is closed.
        while (gen == generation && !closed) {
            val result = runCatching { decodeStream(url, gen, quality) }
            // A stale or closed run must not touch state, which now belongs to the newer
            // generation.
            if (gen != generation || closed) return
            // An exception also yields false here, so a failed live attempt counts as one without
            // video.
            val outcome = result.getOrDefault(false)
            val failure = result.exceptionOrNull()
            if (!live) {
                if (failure != null) {
                    error = failure.message
                    state = PlaybackState.Failed
                } else if (loop && outcome) {
                    // Looping restarts the decode only when the previous pass presented at least
                    // one frame, so a file with no video ends instead of spinning.
                    continue
                } else {
                    state = PlaybackState.Ended
                }
                return
            }
            // Live retry track.
            state = PlaybackState.Buffering
            // Any attempt that presented video resets the backoff. The sleep below is 1000 ms
            // shifted left by the attempt count capped at 4, then capped at 10 s: 1, 2, 4, 8, then
            // 10 seconds.
            attempt = if (outcome) 0 else attempt + 1
            Thread.sleep(minOf(1_000L * (1 shl minOf(attempt, 4)), 10_000L))
        }
    }

    /** Decodes until the end or an error. Returns whether any video frame was presented. */
    private fun decodeStream(url: String, gen: Int, quality: Int): Boolean {
        NativeSetup.configure()
        val grabber = FFmpegFrameGrabber(url)
        grabber.imageMode = FrameGrabber.ImageMode.COLOR
        grabber.pixelFormat = AV_PIX_FMT_BGRA
        grabber.sampleMode = FrameGrabber.SampleMode.SHORT
        grabber.setVideoOption("threads", "0")             // automatic decoder thread count
        // FFmpeg reads rw_timeout in microseconds, so a stalled read fails after 15 seconds and
        // the retry loop can take over.
        grabber.setOption("rw_timeout", "15000000")
        if (live) {
            grabber.setOption("live_start_index", "-2")    // a couple segments back, not the edge
            grabber.setOption("fflags", "nobuffer")
        }
        // Small bounded queues give back-pressure: putWithTimeout blocks the decoder while the
        // presenter or audio line is behind.
        val videoQueue = ArrayBlockingQueue<VideoFrame2>(12)
        val audioQueue = ArrayBlockingQueue<AudioFrame>(80)
        // Pool of pixel arrays handed back by the presenter, reused by enqueueFrame when the size
        // matches.
        val recycle = ArrayBlockingQueue<ByteArray>(16)
        // Written by the video thread and read after the joins as this method's result.
        var swapped = false
        val clock = AudioClock()
        val audioSeekTarget = AtomicLong(-1L)
        var soundReader: FFmpegFrameGrabber? = null
        var soundThread: Thread? = null
        try {
            grabber.startUnsafe()
            // A newer generation may have started while connecting; returning here still runs the
            // finally block that releases the grabber.
            if (gen != generation) return false
            // lengthInTime is in microseconds; duration is kept in milliseconds.
            if (!live && grabber.lengthInTime > 0) duration = grabber.lengthInTime / 1000

            // VOD audio is read by a separate audio-only grabber when enabled.
            if (!live && !silent && grabber.audioChannels > 0 && PlaybackFlag.enabled) {
                // If the second grabber fails to open, soundReader stays null and the main grabber
                // decodes audio itself.
                soundReader = runCatching {
                    FFmpegFrameGrabber(url).apply {
                        sampleMode = FrameGrabber.SampleMode.SHORT
                        setOption("rw_timeout", "15000000")
                        startUnsafe()
                    }
                }.getOrNull()
            }
            val audioGrabber = soundReader
            if (audioGrabber != null) {
                soundThread = thread(isDaemon = true, name = "pickle-sound-reader-$gen") {
                    val grabber = audioGrabber
                    runCatching {
                        // Reads audio only and shares the audio queue with the main path. It stops
                        // at end of stream, on finish, or when the generation changes.
                        while (gen == generation && !clock.isFinished()) {
                            // getAndSet consumes the seek once, so the audio grabber repositions a
                            // single time per request.
                            val hop = audioSeekTarget.getAndSet(-1L)
                            if (hop >= 0) {
                                audioQueue.clear()
                                grabber.setTimestamp(hop)
                            }
                            if (paused) {
                                Thread.sleep(40)
                                continue
                            }
                            val frame = grabber.grabFrame(true, false, true, false) ?: break
                            enqueueFrame(frame, videoQueue, audioQueue, recycle, gen)
                        }
                    }
                    runCatching { grabber.stop() }
                    runCatching { grabber.release() }
                }
            }

            // Without an audio stream the clock paces video by wall time.
            val audioThread = if (grabber.audioChannels > 0 && !silent) {
                thread(isDaemon = true, name = "pickle-audio-$gen") {
                    playAudio(audioQueue, grabber.sampleRate, grabber.audioChannels, gen, clock)
                }
            } else { clock.markNoAudio(); null }

            val videoThread = thread(isDaemon = true, name = "pickle-picture-$gen") {
                presentVideo(videoQueue, recycle, gen, clock, quality) { swapped = true }
            }

            try {
                var endOfStream = false
                while (gen == generation && !endOfStream) {
                    // For VOD, pausing just idles the decoder; live pause is handled by a
                    // generation change instead.
                    if (paused && !live) { Thread.sleep(40); continue }
                    val target = seekTarget
                    if (target >= 0) {
                        // Cleared before repositioning so the same target is not applied twice;
                        // frames already queued belong to the old position and are dropped.
                        seekTarget = -1
                        videoQueue.clear(); audioQueue.clear()
                        clock.reset()
                        grabber.setTimestamp(target)
                        if (soundReader != null) audioSeekTarget.set(target)
                    }
                    // Audio is grabbed here only when no separate audio grabber exists and sound
                    // is wanted.
                    val frame = grabber.grabFrame(!silent && soundReader == null, true, true, false)
                    if (frame == null) { endOfStream = true; continue }
                    enqueueFrame(frame, videoQueue, audioQueue, recycle, gen)
                }
                // Let VOD present what is still queued before ending.
                while (gen == generation && !live && (videoQueue.isNotEmpty() || audioQueue.isNotEmpty())) {
                    Thread.sleep(40)
                }
            } finally {
                clock.finish()
                // The joins are bounded, so a thread stuck in a blocking call delays the return by
                // at most about a second each.
                videoThread.join(1_000)
                audioThread?.join(1_000)
                soundThread?.join(1_000)
            }
            return swapped
        } finally {
            // Both grabbers are always stopped and released, even on failure; the audio grabber is
            // released by its reader thread once that thread exists. Errors here are
            // ignored so they do not mask the decode result.
            runCatching { grabber.stop() }
            runCatching { grabber.release() }
            // Once the reader thread has started, it owns the audio grabber and releases it
            // itself; releasing it here too would race with its reads.
            soundReader?.takeIf { soundThread == null }?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
        }
    }

    /** Present each frame at audio-clock time; drop frames that are too late. */
    private fun presentVideo(
        videoQueue: ArrayBlockingQueue<VideoFrame2>,
        recycle: ArrayBlockingQueue<ByteArray>,
        gen: Int,
        clock: AudioClock,
        quality: Int,
        onSwapped: () -> Unit
    ) {
        var lastPresentedAt = 0L
        var consecutiveStarvation = 0
        var starvationWindowStart = 0L
        while (gen == generation && !clock.isFinished()) {
            // touch keeps the clock's wall anchor current, so time spent paused is not counted as
            // lateness on resume.
            if (paused) { clock.touch(); Thread.sleep(40); continue }
            val frame = videoQueue.poll(1500, TimeUnit.MILLISECONDS)
            if (frame == null) {
                if (lastPresentedAt != 0L && state == PlaybackState.Playing) state = PlaybackState.Buffering
                // Adaptive variant switching for live streams only, and only when
                // no quality was chosen explicitly.
                if (lastPresentedAt != 0L && live && preferredQuality == null) {
                    val now = System.currentTimeMillis()
                    // Starvation counts reset when a 30-second window expires. The first empty
                    // poll sets the window, since the start is 0. Two 1.5 s empty polls within 30
                    // s trigger a step down.
                    if (now - starvationWindowStart > 30_000) { starvationWindowStart = now; consecutiveStarvation = 0 }
                    consecutiveStarvation++
                    if (consecutiveStarvation >= 2) {
                        // The player steps down to a lower variant if one exists, and this thread
                        // returns because startPlayback has started a new generation. Without a
                        // lower variant this thread keeps presenting and the count starts over.
                        val lower = HlsPlaylistParser.pickVariantBelow(entries, quality)
                        if (lower != null) { startPlayback(lower); return }
                        consecutiveStarvation = 0
                    }
                }
                continue
            }
            // Frame timestamps come from the grabber in microseconds.
            val pts = frame.pts / 1_000  // microseconds -> ms
            var lateFrame = false
            while (gen == generation && !clock.isFinished()) {
                val delay = pts - clock.estimatePosition(pts)
                // A frame due within 2 ms is shown. It is dropped only when more than 120 ms late
                // and another frame was shown under 400 ms ago. For example, pts 5000 against
                // clock 5200 gives a delay of -200: dropped if the last frame was shown 100 ms
                // ago, shown if it was 500 ms ago. This keeps the picture updating while catching
                // up.
                if (delay <= 2) { lateFrame = delay < -120 && System.currentTimeMillis() - lastPresentedAt < 400; break }
                if (paused) { clock.touch(); Thread.sleep(20); continue }
                // Sleeping in slices of at most 30 ms lets pause, seek and generation changes be
                // noticed quickly.
                Thread.sleep(minOf(delay, 30))
            }
            if (gen != generation) return
            if (lateFrame) {
                recycle.offer(frame.bytes)
            } else {
                // The array returned, when non-null, goes back to the pool for enqueueFrame to
                // fill.
                val finished = converter.swapFrame(frame.bytes, frame.width, frame.height, frame.stride)
                if (finished != null) recycle.offer(finished)
                lastPresentedAt = System.currentTimeMillis()
                position = pts
                if (state != PlaybackState.Playing && !paused) state = PlaybackState.Playing
                onSwapped()
            }
        }
    }

    /** Copies the decoder's reused native buffers into owned frames. */
    private fun enqueueFrame(
        frame: Frame,
        videoQueue: ArrayBlockingQueue<VideoFrame2>,
        audioQueue: ArrayBlockingQueue<AudioFrame>,
        recycle: ArrayBlockingQueue<ByteArray>,
        gen: Int
    ) {
        val pts = frame.timestamp
        val pixels = frame.image?.getOrNull(0) as? ByteBuffer
        val sound = frame.samples?.getOrNull(0) as? ShortBuffer
        when {
            pixels != null -> {
                // Copies full stride rows, so padding bytes are included. A pooled array of
                // another size, e.g. after a variant switch, is discarded and a new one is
                // allocated.
                val size = frame.imageStride * frame.imageHeight
                val pooled = recycle.poll()
                val bytes = if (pooled != null && pooled.size == size) pooled else ByteArray(size)
                // Always bulk-read from position 0.
                pixels.position(0)
                pixels.get(bytes, 0, size)
                putWithTimeout(videoQueue, VideoFrame2(pts, bytes, frame.imageWidth, frame.imageHeight, frame.imageStride), gen)
            }
            sound != null -> {
                // Copies only the remaining samples; the grabber reuses its buffers on the next
                // grab, so frames cannot be queued by reference.
                val count = sound.remaining()
                val copy = ShortArray(count)
                sound.get(copy)
                putWithTimeout(audioQueue, AudioFrame(pts, copy, count), gen)
            }
        }
    }

    private fun <T> putWithTimeout(queue: ArrayBlockingQueue<T>, item: T, gen: Int) {
        // Retries in 50 ms slices until there is room. If the generation changes first, the item
        // is dropped so the decoder thread can exit.
        while (gen == generation) {
            if (queue.offer(item, 50, TimeUnit.MILLISECONDS)) return
        }
    }

    private fun playAudio(
        queue: ArrayBlockingQueue<AudioFrame>,
        sampleRate: Int,
        channels: Int,
        gen: Int,
        clock: AudioClock
    ) {
        // Signed 16-bit little-endian PCM, matching the SHORT sample mode and the byte order used
        // when writing below.
        val format = javax.sound.sampled.AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
        val line = runCatching {
            (AudioSystem.getSourceDataLine(format)).apply {
                // Line buffer of a quarter second: 48000 Hz stereo gives 48000 * 2 * 2 / 4 = 48000
                // bytes.
                open(format, sampleRate * channels * 2 / 4)
                start()
            }
        }.getOrNull()
        // Without a line, the loop below still drains the queue so the decoder never blocks on a
        // full audio queue.
        if (line == null) clock.markNoAudio() else clock.attach(line, sampleRate)

        var bytes = ByteArray(0)
        var writtenFrames = 0L
        val bytesPerMs = sampleRate * channels * 2 / 1000.0
        try {
            while (gen == generation && !clock.isFinished()) {
                if (paused) { Thread.sleep(40); continue }
                val frame = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                val out = line ?: continue
                if (bytes.size < frame.count * 2) bytes = ByteArray(frame.count * 2)
                // Apply gain while writing into the reused byte array.
                val gain = if (isMuted) 0f else volume.coerceIn(0f, 1f)
                val output = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                for (j in 0 until frame.count) {
                    // Scales each interleaved sample by the gain; since gain is at most 1, the
                    // product stays within the short range.
                    output.put(j, (frame.samples[j] * gain).toInt().toShort())
                }
                out.write(bytes, 0, frame.count * 2)
                val msInBuffer = frame.count / bytesPerMs
                // count holds interleaved samples, so dividing by channels gives sample frames,
                // the unit of the line's frame position; 2048 stereo samples add 1024.
                writtenFrames += frame.count / channels
                // Records the end timestamp of this chunk together with the total frames handed to
                // the line, so AudioClock can subtract what is still buffered.
                clock.anchor(frame.pts / 1_000 + msInBuffer.toLong(), writtenFrames)
            }
        } finally {
            runCatching { line?.stop() }
            runCatching { line?.close() }
        }
    }

    private class AudioFrame(val pts: Long, val samples: ShortArray, val count: Int)
    private class VideoFrame2(val pts: Long, val bytes: ByteArray, val width: Int, val height: Int, val stride: Int)

    /**
     * A/V clock derived from real sound-card progress. Falls back to wall time
     * when the system has no usable audio output, and degrades to simple wall
     * clock pacing for the unavoidable seek/start hole.
     */
    private class AudioClock {
        /**
         * Read and written by the audio and video threads without locks; each field is volatile so
         * updates are seen across threads.
         */
        @Volatile private var line: SourceDataLine? = null
        @Volatile private var sampleRate = 0
        @Volatile private var anchorPts = -1L
        @Volatile private var anchorFrames = 0L
        @Volatile private var wallAnchor = 0L
        @Volatile private var finished = false
        @Volatile private var fallbackPts = -1L
        @Volatile private var noAudio = false
        @Volatile private var syntheticStart = -1L
        @Volatile private var syntheticPts = 0L
        /**
         * How long the clock may go without a new audio anchor before it starts advancing with
         * wall time.
         */
        private val lateToleranceMs = 400L

        fun attach(line: SourceDataLine, sampleRate: Int) { this.line = line; this.sampleRate = sampleRate }
        fun anchor(endPtsMs: Long, totalFrames: Long) {
            anchorFrames = totalFrames; anchorPts = endPtsMs; wallAnchor = System.currentTimeMillis()
        }
        private fun audioPosition(): Long {
            val current = line ?: return -1
            val pts = anchorPts
            return if (pts >= 0 && sampleRate > 0) {
                // Frames written but not yet played. Example: anchor 10000 ms at 480000 frames,
                // line at 475200 frames, 48000 Hz. That leaves 4800 frames, or 100 ms, so the
                // position is 9900.
                val buffered = anchorFrames - current.longFramePosition
                pts - maxOf(buffered, 0) * 1000 / sampleRate
            } else -1
        }
        fun estimatePosition(missingPtsMs: Long): Long {
            if (!noAudio) {
                val audio = audioPosition()
                if (audio >= 0) {
                    val late = System.currentTimeMillis() - wallAnchor
                    // If no anchor arrives for 600 ms, for instance when the audio queue ran dry,
                    // the estimate advances by the 200 ms past the tolerance.
                    return if (late < lateToleranceMs) audio else audio + (late - lateToleranceMs)
                }
                val fallback = fallbackPts
                if (fallback >= 0) {
                    val late = System.currentTimeMillis() - wallAnchor
                    return if (late < lateToleranceMs) fallback else fallback + late
                }
            }
            // Cold start / resume after seek: start at video time, not late-clock
            // extrapolation from the original or old seek anchor.
            if (syntheticStart < 0L) {
                syntheticStart = System.currentTimeMillis()
                syntheticPts = missingPtsMs
            }
            // The synthetic clock starts at the first timestamp asked about, so the first frame
            // after a start or seek is due at once and later frames follow wall time.
            return syntheticPts + (System.currentTimeMillis() - syntheticStart)
        }
        fun isFinished(): Boolean = finished
        /** Called when the media has no audio stream or no audio line could be
         *  opened. Video then paces by wall time instead of waiting for audio. */
        fun markNoAudio() { noAudio = true }
        /** Keep wall-clock sync across pause/resume without moving playback. */
        fun touch() { wallAnchor = System.currentTimeMillis() }
        /**
         * Called on seek, so the next estimate restarts from the new video time instead of
         * extrapolating from the old anchor.
         */
        fun reset() { fallbackPts = -1; anchorPts = -1; syntheticStart = -1L }
        /**
         * Every loop that checks isFinished exits afterwards, letting decodeStream join its
         * threads.
         */
        fun finish() { finished = true }
    }

    private companion object
}
