/*
 * Turns stream elapsed time, bitrate and dropped-frame counts into display strings.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.media.LiveStats
import java.time.Duration
import java.time.Instant

object FormatHelper {

    /**
     * A missing or unparseable start gives 0:00, and a start after now counts as zero. Hours
     * appear only from 3600 s on, so 3725 s shows as 1:02:05.
     */
    fun formatElapsed(startIso: String?, now: Instant): String {
        val start = startIso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return "0:00"
        val seconds = Duration.between(start, now).seconds.coerceAtLeast(0)
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    fun formatBitrate(kbps: Int?): String = when {
        kbps == null -> "—"
        // For example, 1500 kbps shows as 1.5 Mbps.
        kbps >= 1000 -> "%.1f Mbps".format(kbps / 1000f)
        else -> "$kbps kbps"
    }
    /**
     * With no frames this returns 0. Otherwise the share is dropped over sent plus dropped, so 5
     * dropped and 95 sent gives 5 (5.0%).
     */
    fun formatLossPercent(stats: LiveStats): String {
        val total = stats.sentFrames + stats.dropped
        if (total <= 0) return "0"
        val pct = (stats.dropped * 100f) / total
        return "${stats.dropped} (${"%.1f".format(pct)}%)"
    }
}
