package com.belvalor.desktop.media

import androidx.compose.runtime.mutableStateOf
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.min
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine

/**
 * Composites the latest submitted camera frame (left tile) and the partner's
 * frame, or a label while there is none (right tile), into one video, mixes
 * the reference audio into the submitted audio, and writes both to a
 * [MediaSink].
 *
 * A dedicated render thread draws and encodes at a steady ~30 fps. While no
 * sink is open it builds and starts one; if starting fails the state becomes
 * [StreamState.Failed] and the next attempt waits five seconds.
 */
class CostreamMixer(
    private val url: String,
    private val settings: VideoPreset,
    /** True for a 9:16 canvas, false for 16:9. */
    private val highQuality: Boolean,
    /** Source of the reference audio and of the partner's latest video frame. */
    private val audioEncoder: StreamPlayer,
    /** Drawn in the right tile while there is no partner frame. */
    private val label: String,
    /** Builds the sink; invoked on the render thread. */
    private val streamFactory: (width: Int, height: Int) -> MediaSink = { w, h ->
        FfmpegRecorderSink(
            url,
            "flv",
            w,
            h,
            if (settings.shortSide >= 1080) VideoPreset.P1080F30 else VideoPreset.P720F30,
        )
    },
) : AutoCloseable {
    /** Connection state of the outgoing stream. */
    enum class StreamState { Connecting, Live, Failed }

    private val state = mutableStateOf(StreamState.Connecting)
    fun state(): StreamState = state.value
    private fun setState(s: StreamState) {
        state.value = s
    }

    /** Gain applied to the reference audio before mixing (clamped to 0..1). */
    @Volatile
    private var volume: Float = 1f

    @Volatile
    private var muted: Boolean = false

    /** Text shown in a pill at the top of the frame, or null for none. */
    @Volatile
    private var banner: String? = null

    /** Output dimensions for the chosen orientation and preset. */
    private val outputSize =
        MediaMath.fitDimensions(
            if (highQuality) 9000 else 16000,
            if (highQuality) 16000 else 9000,
            if (settings.shortSide >= 1080) 1080 else 720,
        )
    private val width = outputSize.first
    private val height = outputSize.second

    private val lock = Any()
    private var latestFrame: VideoFrame? = null

    @Volatile
    private var stream: MediaSink? = null

    @Volatile
    private var running = true

    /** Reused buffer for reference audio reads. */
    private val referenceSamples = ShortArray(AudioConfig.bufferSize)

    private val renderThread: Thread =
        thread(isDaemon = true, name = "pickle-costream-mix") { renderLoop() }

    private fun renderLoop() {
        val surface = Surface.makeRasterN32Premul(width, height)
        val visualFrame = Frame(width, height, Frame.DEPTH_UBYTE, 4)

        // Reused readback bitmap, so the loop does not allocate one per frame.
        val snapshot = Bitmap()
        snapshot.allocPixels(ImageInfo.makeN32Premul(width, height))
        val imagePaint = Paint()
        val textPaint = Paint()
        textPaint.color = 0xFFB8C4BC.toInt()
        textPaint.isAntiAlias = true
        val font = Font(FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL), min(width, height) / 28f)
        val (leftRect, rightRect) = LayoutHelper.splitRects(width, height, highQuality)
        try {
            var retryAt = 0L
            var nextFrame = System.nanoTime()
            while (running) {
                if (stream == null && System.currentTimeMillis() >= retryAt) {
                    val attempt = streamFactory(width, height)
                    if (runCatching { attempt.start() }.isSuccess) {
                        stream = attempt
                        setState(StreamState.Live)
                    } else {
                        runCatching { attempt.close() }
                        setState(StreamState.Failed)
                        // Wait five seconds before the next attempt.
                        retryAt = System.currentTimeMillis() + 5000
                    }
                }

                val canvas = surface.canvas
                // Black background behind both tiles.
                canvas.clear(0xFF000000.toInt())
                synchronized(lock) {
                    latestFrame?.let { drawFrame(canvas, it, leftRect, imagePaint) }
                }
                // Right tile: the partner's latest frame, or the label while
                // there is none.
                if (!audioEncoder.withLatestFrame { frame ->
                        if (frame != null) {
                            drawFrame(canvas, frame, rightRect, imagePaint)
                            true
                        } else {
                            false
                        }
                    }
                ) {
                    val line = TextLine.make(label, font)
                    canvas.drawTextLine(
                        line,
                        rightRect.left + (rightRect.width - line.width) / 2f,
                        rightRect.top + rightRect.height / 2f,
                        textPaint,
                    )
                }
                // Banner: the current text, centered on a dark pill.
                banner
                    ?.takeIf { it.isNotBlank() }
                    ?.let { text ->
                        val line = TextLine.make(text, font)
                        val padX = font.size * 0.6f
                        val w = (line.width + padX * 2).coerceAtMost(width.toFloat())
                        val x = (width - w) / 2f
                        val pill = Paint()
                        pill.color = 0xCC000000.toInt()
                        canvas.drawRect(Rect.makeXYWH(x, padX, w, font.size * 1.8f), pill)
                        val textPaint = Paint()
                        textPaint.color = 0xFFFFFFFF.toInt()
                        textPaint.isAntiAlias = true
                        canvas.drawTextLine(line, x + padX, padX + font.size * 1.25f, textPaint)
                    }

                stream?.let { recorder ->
                    surface.readPixels(snapshot, 0, 0)
                    snapshot.readPixels()?.let { pixels ->
                        val buffer = visualFrame.image[0] as ByteBuffer
                        for (y in 0 until height) {
                            buffer.position(y * visualFrame.imageStride)
                            buffer.put(pixels, y * width * 4, width * 4)
                        }
                        buffer.position(0)
                        try {
                            recorder.writeFrame(visualFrame)
                        } catch (_: Throwable) {
                            closeStream(recorder)
                            setState(StreamState.Connecting)
                        }
                    }
                }

                // Steady cadence of about 30 fps.
                nextFrame += 33_333_333L
                val sleepMs = (nextFrame - System.nanoTime()) / 1_000_000
                if (sleepMs > 0) Thread.sleep(sleepMs) else nextFrame = System.nanoTime()
            }
        } finally {
            stream?.let(::closeStream)
            snapshot.close()
            surface.close()
        }
    }

    /** Sets the gain for the reference audio. */
    fun setVolume(v: Float) {
        volume = v
    }

    /** Mutes the reference audio without changing the volume value. */
    fun setMuted(m: Boolean) {
        muted = m
    }

    /** The banner text, or null to clear it. */
    fun setBanner(b: String?) {
        banner = b
    }

    /**
     * Stores a copy of the given frame's pixels as the latest left-tile frame.
     * The previous buffer is reused when its size matches.
     */
    fun submitFrame(frame: Frame) {
        val frameBuffer = frame.image?.getOrNull(0) as? ByteBuffer ?: return
        val requiredBytes = frame.imageStride * frame.imageHeight
        synchronized(lock) {
            val current = latestFrame
            val buffer = current?.pixels?.takeIf { it.size == requiredBytes } ?: ByteArray(requiredBytes)
            frameBuffer.position(0)
            frameBuffer.get(buffer, 0, requiredBytes)
            latestFrame = VideoFrame(buffer, frame.imageWidth, frame.imageHeight, frame.imageStride)
        }
    }

    /**
     * Mixes the reference audio into [samples] and writes the result to the
     * open stream. Without a stream the reference audio is read and dropped.
     */
    fun processAudio(
        samples: ShortArray,
        count: Int,
    ) {
        val current = stream ?: run {
            audioEncoder.readAudio(referenceSamples)
            return
        }
        val got = audioEncoder.readAudio(referenceSamples, count)
        // Mix into a copy so the caller's buffer stays untouched.
        val mixed = samples.copyOf(count)
        val gain = if (muted) 0f else volume.coerceIn(0f, 1f)
        for (i in 0 until got) {
            mixed[i] =
                MediaMath.mixSamples(
                    mixed[i],
                    (referenceSamples[i] * gain).toInt().toShort(),
                )
        }
        try {
            current.writeAudio(mixed, count)
        } catch (_: Throwable) {
            closeStream(current)
        }
    }

    private fun closeStream(mediaSink: MediaSink) {
        if (stream === mediaSink) stream = null
        try {
            mediaSink.close()
        } catch (_: Throwable) {
        }
    }

    override fun close() {
        running = false
        renderThread.join(2000)
    }

    private fun drawFrame(
        canvas: Canvas,
        frame: VideoFrame,
        rect: Rect,
        paint: Paint,
    ) {
        if (frame.width <= 0 || frame.height <= 0) return
        Image.makeRaster(
            ImageInfo(frame.width, frame.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
            frame.pixels,
            frame.stride,
        ).use { src ->
            // Fit the frame into its tile.
            canvas.drawImageRect(
                src,
                Rect.makeWH(frame.width.toFloat(), frame.height.toFloat()),
                LayoutHelper.fitRect(frame.width, frame.height, rect),
                samplingMode = SamplingMode.LINEAR,
                paint = paint,
                strict = true,
            )
        }
    }
}
