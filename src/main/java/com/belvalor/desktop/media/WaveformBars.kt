package com.belvalor.desktop.media

/** Discrete bar heights for a waveform strip, and duration formatting. */
object WaveformBars {
    private const val BAR_COUNT = 48
    private const val MAX_LEVEL = 31

    /**
     * Downmix [samples] to [barCount] peak-amplitude levels in 0..[MAX_LEVEL]. An all-silent source
     * collapses to a flat baseline rather than scaling up the noise floor to full amplitude.
     */
    fun toBarHeights(samples: List<Float>, barCount: Int = BAR_COUNT): List<Int> {
        if (samples.isEmpty()) return List(barCount) { 0 }
        val peaks = (0 until barCount).map { index ->
            val start = index * samples.size / barCount
            // End is at least start plus one so every bar covers a sample, capped at the list
            // size; with fewer samples than bars some bars repeat a sample.
            val end = (((index + 1) * samples.size) / barCount).coerceAtLeast(start + 1).coerceAtMost(samples.size)
            if (start >= samples.size) 0f else samples.subList(start, end).max()
        }
        val peak = peaks.max()
        // Peaks at or below 0.02 give a flat line; otherwise each bar is scaled so the loudest
        // reaches 31, e.g. 0.25 of peak gives 7.
        return if (peak > 0.02f) {
            peaks.map { ((it / peak) * MAX_LEVEL).toInt().coerceIn(0, MAX_LEVEL) }
        } else {
            List(barCount) { 0 }
        }
    }

    /** Formats [milliseconds] as m:ss, clamping negative values to 0:00. */
    fun formatDuration(milliseconds: Int): String {
        // Integer division drops partial seconds, so 59999 ms shows 0:59.
        val seconds = (milliseconds / 1000).coerceAtLeast(0)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
