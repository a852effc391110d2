package com.belvalor.desktop.media

/**
 * Fixed-capacity ring buffer of 16-bit samples. The producer (the reader thread) writes as frames
 * arrive, the consumer (the audio line) reads when it needs data. When full, the oldest
 * samples are dropped, `deque(maxlen=...)` semantics.
 */
class AudioRingBuffer(private val capacity: Int) {

    private val samples = ShortArray(capacity)
    private var readPos = 0
    private var size = 0

    private val lock = Any()

    /** Number of buffered samples. */
    val count: Int
        get() = synchronized(lock) { size }

    /** Appends the first [n] samples of [source]. */
    fun write(source: ShortArray, n: Int) {
        synchronized(lock) {
            for (k in 0 until n) {
                // Full buffer: advance the start first, dropping the oldest sample so the new one
                // fits.
                if (size == capacity) {
                    readPos = (readPos + 1) % capacity
                    size--
                }
                samples[(readPos + size) % capacity] = source[k]
                size++
            }
        }
    }

    /** Drains up to [n] samples (keeping interleave alignment) into [dst]; returns how many got read. */
    fun read(dst: ShortArray, n: Int = dst.size): Int = synchronized(lock) {
        var take = minOf(n, dst.size, size)
        // Clearing the low bit rounds down to even, so a stereo left/right pair is never split
        // across reads.
        take = take and 1.inv() // keep interleave alignment: whole frames only
        for (k in 0 until take) {
            dst[k] = samples[(readPos + k) % capacity]
        }
        readPos = (readPos + take) % capacity
        size -= take
        take
    }

    /** Drops the oldest samples so that at most [n] remain (playback catch-up when too far behind live). */
    fun discard(n: Int) {
        synchronized(lock) {
            // Argument n is how many to keep, not how many to drop; drop is even, so one more
            // sample than n may remain.
            var drop = (size - n).coerceAtLeast(0)
            drop = drop and 1.inv() // only ever drop whole interleaved frames
            readPos = (readPos + drop) % capacity
            size -= drop
        }
    }

    fun clear() {
        synchronized(lock) {
            // Resetting readPos is optional since size 0 makes the contents ignored.
            readPos = 0
            size = 0
        }
    }
}
