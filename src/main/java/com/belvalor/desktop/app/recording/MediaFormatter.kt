package com.belvalor.desktop.app.recording

import com.belvalor.desktop.media.VideoPreset

/**
 * Pure formatters for recording durations and size estimates.
 */
object MediaFormatter {

    /**
     * Format a millisecond duration as `MM:SS` (or `H:MM:SS` once the
     * recording exceeds an hour).
     */
    fun formatDuration(millis: Long): String {
        // Sub-second remainders are dropped: 59999 ms formats as 00:59.
        val total = millis / 1000
        val hours = total / 3600
        // Example: 3725000 ms gives 1:02:05.
        val minutes = (total / 60) % 60
        val seconds = total % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Rough size factor for a preset: twice its bitrate in kbps.
     */
    fun estimateSizeFactor(preset: VideoPreset): Int {
        return preset.kbps * 2
    }
}
