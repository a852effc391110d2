/*
 * Turns master and swell settings into one playback volume and mixes volume-scaled samples into a
 * destination buffer.
 */
package com.belvalor.desktop.media

object AudioConfig {
    val bufferSize: Int = 1920

    fun computeVolume(masterVolume: Float, swellLevel: Float, masterMuted: Boolean): Float =
        if (masterMuted) 0f else (masterVolume * swellLevel.coerceIn(0f, 1f)).coerceIn(0f, 1f)

    /**
     * Mixes at most dest.size samples; the returned peak comes from the unscaled source, so it
     * ignores volume and muting.
     */
    fun mixInto(dest: ShortArray, src: ShortArray, length: Int, volume: Float): Float {
        for (index in 0 until minOf(length, dest.size)) {
            val scaled = (src[index] * volume).toInt().toShort()
            dest[index] = MediaMath.mixSamples(dest[index], scaled)
        }
        return MediaMath.peakLevel(src, length)
    }
}
