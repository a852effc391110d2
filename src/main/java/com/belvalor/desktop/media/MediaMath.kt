package com.belvalor.desktop.media

import java.awt.Rectangle

/**
 * Pure helpers behind capture, scaling and streaming: geometry fitting,
 * encoder ordering, audio resampling and the software mixer.
 */
object MediaMath {

    /**
     * Fit a source area inside a target box preserving aspect ratio, returning
     * even dimensions (required by most encoders and pixel formats).
     */
    fun fitDimensions(srcW: Int, srcH: Int, shortSide: Int): Pair<Int, Int> {
        val min = minOf(srcW, srcH)
        // The factor is capped at 1.0, so sources smaller than the target are never upscaled.
        // Example: 2560x1440 at shortSide 720 gives factor 0.5, so 1280x720.
        val factor = minOf(1.0, shortSide.toDouble() / min)
        return roundToEven(srcW * factor) to roundToEven(srcH * factor)
    }

    // Truncates to an even value, never below 2.
    private fun roundToEven(value: Double): Int {
        // Clearing the low bit rounds down to even, so 721.9 becomes 720.
        val truncated = value.toInt() and 0x1.inv()
        return maxOf(2, truncated)
    }

    fun orientationOf(width: Int, height: Int): String =
        if (height > width) "portrait" else "landscape"

    /** Clip a source region to the screen bounds; null when nothing is capturable. */
    fun clipRegion(region: java.awt.Rectangle, bounds: java.awt.Rectangle): java.awt.Rectangle? {
        val clipped = region.intersection(bounds)
        // Intersections narrower or shorter than 16 pixels count as nothing to capture; an empty
        // overlap also yields null.
        return clipped.takeIf { it.width >= 16 && it.height >= 16 }
    }

    /**
     * Preference order of H.264 encoders; OpenH264 is the final software fallback.
     */
    val encoderNames: List<String> = listOf(
        "h264_nvenc",   // NVIDIA
        "h264_amf",     // AMD
        "h264_qsv",     // Intel QSV
        "h264_mf",      // Windows Media Foundation
        "libopenh264",  // software fallback
    )

    /** Saturating sample add for the software mixer. */
    fun mixSamples(a: Short, b: Short): Short =
        (a + b).coerceIn(-32768, 32767).toShort()

    /** Square-root-scaled peak level 0..1 of signed-16 samples. */
    fun peakLevel(samples: ShortArray, frames: Int): Float {
        var peak = 0
        for (i in 0 until frames) {
            val v = samples[i].toInt()
            if (Math.abs(v) > peak) peak = Math.abs(v)
        }
        // Square root lifts quiet signals, so a peak at a quarter of full scale reads 0.5.
        return (peak / 32767f).coerceIn(0f, 1f).let { kotlin.math.sqrt(it) }
    }

    /**
     * Linear resample of interleaved stereo signed-16 PCM.
     * @return interleaved stereo output at [dstRate]
     */
    fun resampleAudio(src: ShortArray, srcFrames: Int, srcRate: Int, dstRate: Int): ShortArray {
        if (srcRate == dstRate) return src.copyOf(srcFrames * 2)
        // The long multiply keeps large frame counts times rates from overflowing Int. Example:
        // 480 frames from 48000 to 44100 Hz gives 441 frames.
        val dstFrames = (srcFrames.toLong() * dstRate / srcRate).toInt()
        val out = ShortArray(dstFrames * 2)
        for (f in 0 until dstFrames) {
            val srcPos = f.toDouble() * srcRate / dstRate
            // Clamping keeps the interpolation inside the source when the last output frame maps
            // past the final input frame.
            val i0 = srcPos.toInt().coerceAtMost(srcFrames - 1)
            val i1 = (i0 + 1).coerceAtMost(srcFrames - 1)
            val frac = srcPos - i0
            out[f * 2] = (src[i0 * 2] * (1 - frac) + src[i1 * 2] * frac).toInt().toShort()
            out[f * 2 + 1] = (src[i0 * 2 + 1] * (1 - frac) + src[i1 * 2 + 1] * frac).toInt().toShort()
        }
        return out
    }
}
