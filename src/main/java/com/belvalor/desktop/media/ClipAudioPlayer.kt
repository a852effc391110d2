package com.belvalor.desktop.media

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Plays queued 48 kHz stereo 16-bit PCM clip audio on a background daemon thread.
 * The output line is opened lazily; if it cannot be opened the block is dropped and
 * opening is retried with the next one.
 */
class ClipAudioPlayer : AutoCloseable {

    // Bounded handoff from the producer; on overflow the oldest frame is dropped so a
    // backlog never grows unbounded.
    private val queue = LinkedBlockingQueue<ShortArray>(8)
    /**
     * Cleared by close; the worker notices within one poll timeout of 200 ms.
     */
    @Volatile private var running = true
    // Linear gain, clamped to 0.0f..1.0f and read once per buffer.
    @Volatile private var volume = 1.0f

    private val worker = thread(name = "pickle-local-clips", isDaemon = true) { playLoop() }

    fun enqueue(pcm: ShortArray) {
        // offer never blocks the producer; the queue holds at most 8 blocks.
        if (!queue.offer(pcm)) {
            // Full: drop the oldest so playback stays near-live rather than building delay.
            queue.poll()
            // Can still fail if the producer races another enqueue; the block is then lost.
            queue.offer(pcm)
        }
    }

    /** Drop any queued (not yet written) frames. */
    fun clear() {
        queue.clear()
    }

    private fun playLoop() {
        // 48 kHz, 16-bit, 2 channels, signed, little-endian, matching the byte packing below.
        val format = AudioFormat(48_000f, 16, 2, true, false)
        var line: SourceDataLine? = null
        try {
            while (running) {
                val pcm = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                if (line == null) {
                    line = try {
                        AudioSystem.getSourceDataLine(format).apply {
                            // Buffer of 48,000 bytes is 12,000 stereo frames, about 250 ms at 4
                            // bytes per frame.
                            open(format, 48_000)
                            start()
                        }
                    } catch (e: Throwable) {
                        null // no output device / line unavailable — drop this block
                    }
                    // Retried with the next block, so a device that appears later is picked up.
                    if (line == null) continue
                }
                // Pre-gain: scale each sample before packing.
                val gain = volume.coerceIn(0.0f, 1.0f)
                val bytes = ByteArray(pcm.size * 2)
                for (i in pcm.indices) {
                    // Gain is at most 1.0, so the product stays within 16 bits and needs no
                    // clipping.
                    val scaled = (pcm[i] * gain).toInt()
                    // Little-endian 16-bit.
                    bytes[i * 2] = scaled.toByte()
                    bytes[i * 2 + 1] = (scaled shr 8).toByte()
                }
                // Blocks until the line has room, which paces the loop to real time.
                line.write(bytes, 0, bytes.size)
            }
        } finally {
            line?.let {
                // Drain lets written audio finish; failures here must not mask the loop's exit.
                runCatching { it.drain() }
                runCatching { it.close() }
            }
        }
    }

    override fun close() {
        running = false
        // Waits at most 1 s; the daemon thread cannot keep the JVM alive anyway.
        worker.join(1_000)
    }
}
