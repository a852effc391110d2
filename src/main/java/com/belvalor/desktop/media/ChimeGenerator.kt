package com.belvalor.desktop.media

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Chime sound and WAV decoding, both as 48 kHz interleaved stereo 16-bit samples. */
object ChimeGenerator {

    /** One clean stereo chime — two quick rising bells. Built on first use. */
    val chime: ShortArray by lazy { buildChime() }

    /** Decode a 16-bit PCM WAV into 48 kHz interleaved stereo, resampling other
     * rates. Null when the file can't be read, is not a 16-bit PCM WAV or has no
     * data chunk. */
    fun decodeWav(file: File): ShortArray? =
        runCatching {
            val bytes = file.readBytes()
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // 44 bytes is the shortest canonical WAV header.
            if (bytes.size < 44 ||
                String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE"
            ) {
                return null
            }
            // Walk the chunks: the data chunk does not have to follow fmt directly.
            var position = 12
            var channels = 2
            var rate = 48_000
            var bits = 16
            var samples: ShortArray? = null
            while (position + 8 <= bytes.size) {
                val id = String(bytes, position, 4)
                // Chunk sizes are little-endian 32-bit values; a bad size ends the walk or throws,
                // and either way gives null.
                val size = buffer.getInt(position + 4)
                if (size < 0) return null
                val body = position + 8
                when (id) {
                    "fmt " -> {
                        // Offsets inside the fmt body: channels at 2, sample rate at 4, bits per
                        // sample at 14.
                        channels = buffer.getShort(body + 2).toInt()
                        rate = buffer.getInt(body + 4)
                        bits = buffer.getShort(body + 14).toInt()
                    }
                    "data" -> {
                        // The format must be known before data, so a data chunk ahead of fmt is
                        // read with the defaults.
                        if (bits != 16) return null
                        // A data size longer than the file is cut to the bytes present.
                        val end = minOf(bytes.size, body + size)
                        // Example: 9,600 bytes of mono data gives 4,800 frames.
                        val frames = (end - body) / (2 * channels)
                        val decoded = ShortArray(frames * 2)
                        for (frame in 0 until frames) {
                            val left = buffer.getShort(body + frame * 2 * channels)
                            val right =
                                if (channels >= 2) {
                                    buffer.getShort(body + frame * 2 * channels + 2)
                                } else {
                                    // Mono copies its one channel to both sides; channels past the
                                    // second are dropped.
                                    left
                                }
                            decoded[frame * 2] = left
                            decoded[frame * 2 + 1] = right
                        }
                        samples =
                            if (rate == 48_000) decoded
                            else MediaMath.resampleAudio(decoded, frames, rate, 48_000)
                        break
                    }
                }
                position = body + size + (size and 1) // chunks are word-aligned
            }
            samples
        }.getOrNull()

    private fun buildChime(): ShortArray {
        val sampleRate = 48_000
        // (frequency, start second): a rising A5→E6 double-tap.
        val notes = listOf(880.0 to 0.0, 1_318.5 to 0.11)
        // 0.55 s at 48 kHz is 26,400 frames, 52,800 stereo samples.
        val frames = (sampleRate * 0.55).toInt()
        val out = ShortArray(frames * 2)
        for (frame in 0 until frames) {
            val t = frame.toDouble() / sampleRate
            var value = 0.0
            for ((frequency, onset) in notes) {
                if (t < onset) continue
                val local = t - onset
                val envelope = exp(-local * 7.0) // fast bell-like decay
                // The two notes at 0.32 each peak at 0.64 together, so the clip below seldom
                // bites.
                value += sin(2.0 * PI * frequency * local) * envelope * 0.32
            }
            // Clipped to [-1, 1] before scaling so the Short conversion cannot wrap.
            val sample = (value.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
            out[frame * 2] = sample
            out[frame * 2 + 1] = sample
        }
        return out
    }

}
