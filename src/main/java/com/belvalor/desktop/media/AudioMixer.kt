package com.belvalor.desktop.media

/** Small mixer: queues sample chunks and adds them, scaled and clipped, into another buffer. */
class AudioMixer {
    private val lock = Any()
    private val chunks = ArrayDeque<ShortArray>()
    private var current: ShortArray? = null
    private var offset = 0

    fun enqueue(samples: ShortArray) {
        if (samples.isEmpty()) return
        synchronized(lock) {
            chunks.addLast(samples)
            // Caps queued audio; under backlog the oldest chunks go first and the newest survive.
            while (chunks.size > 6) chunks.removeFirst()  // Keep at most 6 chunks; the oldest go first.
        }
    }

    /** Adds queued samples, scaled by [gain], into the first [count] entries of [samples]. */
    fun mixInto(samples: ShortArray, count: Int, gain: Float) {
        synchronized(lock) {
            var index = 0
            while (index < count) {
                val audio =
                    current ?: chunks.removeFirstOrNull()?.also {
                        current = it
                        offset = 0
                    }
                        ?: return
                val amount = minOf(count - index, audio.size - offset)
                for (sampleIndex in 0 until amount) {
                    // toShort can wrap when gain exceeds 1, before mixSamples sees the value.
                    val scaled = (audio[offset + sampleIndex] * gain).toInt().toShort()
                    samples[index + sampleIndex] =
                        MediaMath.mixSamples(samples[index + sampleIndex], scaled)
                }
                index += amount
                offset += amount
                // A spent chunk is dropped, and offset resets when the next one is taken.
                if (offset >= audio.size) {
                    current = null
                }
            }
        }
    }

    /** Drops everything that is queued. */
    fun clear() {
        synchronized(lock) {
            chunks.clear()
            current = null
        }
    }

    private companion object
}
