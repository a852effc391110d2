package com.belvalor.desktop.core

import java.awt.Rectangle

/**
 * Window geometry math on `java.awt.Rectangle`.
 */
internal object WindowBounds {
    /**
     * Picks a default size and positions it in the center of [workArea]:
     * ~92% of the work area, capped at 1280x800.
     */
    fun computeCenteredBounds(workArea: Rectangle): Rectangle {
        // Example: a 1920x1040 work area gives 1766x956, which is capped to 1280x800.
        val width = (workArea.width * 0.92).toInt().coerceAtMost(1280)
        val height = (workArea.height * 0.92).toInt().coerceAtMost(800)
        // Centering offset for that example: (1920-1280)/2 = 320 and (1040-800)/2 = 120, added to
        // the work area origin.
        val x = workArea.x + (workArea.width - width) / 2
        val y = workArea.y + (workArea.height - height) / 2
        return Rectangle(x, y, width, height)
    }

    /**
     * Returns [saved] if it is at least 400x300 and still overlaps one of the [monitors]; otherwise
     * returns `null` so the caller can fall back to defaults.
     */
    fun findOverlapping(saved: Rectangle?, monitors: List<Rectangle>): Rectangle? {
        if (saved == null || saved.width < 400 || saved.height < 300) return null
        // The top 30px strip, inset by 40px on each side, must intersect a monitor so the title bar stays reachable.
        val tolerance = 40
        return saved.takeIf { candidate ->
            monitors.any { monitor ->
                monitor.intersects(
                    Rectangle(
                        candidate.x + tolerance,
                        candidate.y,
                        maxOf(candidate.width - tolerance * 2, 1),
                        30,
                    ),
                )
            }
        }
    }

    /**
     * Pick the monitor whose work area overlaps the saved bounds the most and clamp into it;
     * returns [saved] unchanged when there are no monitors.
     */
    fun clampToBestMonitor(saved: Rectangle, monitors: List<Rectangle>): Rectangle {
        val target = monitors.maxByOrNull { area ->
            val intersection = area.intersection(saved)
            // Long keeps width*height from overflowing on very large rectangles; no overlap scores
            // 0, so ties keep the first monitor.
            if (intersection.isEmpty) 0L else intersection.width.toLong() * intersection.height
        } ?: return saved
        val clampedW = minOf(saved.width, target.width)
        val clampedH = minOf(saved.height, target.height)
        // Width is clamped first, so the upper bound is never below target.x and coerceIn cannot
        // throw.
        val clampedX = saved.x.coerceIn(target.x, target.x + target.width - clampedW)
        val clampedY = saved.y.coerceIn(target.y, target.y + target.height - clampedH)
        return Rectangle(clampedX, clampedY, clampedW, clampedH)
    }
}
