package com.belvalor.desktop.media

/** A source of just-in-time PCM16 samples. */
interface SampleSource : AutoCloseable {
    /** Fills [samples] with up to its length and returns the number read (0 = no audio right now). */
    fun readSamples(samples: ShortArray): Int

    /** True once the source is permanently exhausted. */
    fun isEnded(): Boolean = false
}
