/*
 * Reads the default microphone without blocking and turns its little-endian PCM bytes into 16-bit
 * samples for a SampleSource consumer.
 */
package com.belvalor.desktop.media

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineUnavailableException

/**
 * The default microphone as a [SampleSource]: 48 kHz stereo 16-bit PCM, the broadcast mix's format.
 * The line is opened in the constructor, so a missing microphone fails there.
 */
class MicrophoneInput @Throws(LineUnavailableException::class) constructor() : SampleSource {
    private val format = AudioFormat(48_000f, 16, 2, true, false)
    private val line = AudioSystem.getTargetDataLine(format).apply {
        // 19,200 bytes is 100 ms of 48 kHz stereo.
        open(format, 19_200)
        start()
    }
    /**
     * Grows to the largest read seen so far and is reused after that.
     */
    private var buffer = ByteArray(0)

    override fun readSamples(samples: ShortArray): Int {
        // Only what the line already holds is read, whole stereo frames, so the call never blocks.
        val bytes = minOf(line.available(), samples.size * 2) and 3.inv()
        if (bytes <= 0) return 0
        if (buffer.size < bytes) buffer = ByteArray(bytes)
        val read = line.read(buffer, 0, bytes)
        // With 10 bytes available and room for 8 samples, 8 bytes are read and 4 samples returned.
        // The byte order matches the little-endian format.
        java.nio.ByteBuffer.wrap(buffer, 0, read).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, read / 2)
        return read / 2
    }

    override fun close() {
        // Each step is wrapped so that a failure in one doesn't skip closing the line.
        runCatching { line.stop() }
        runCatching { line.close() }
    }
}
