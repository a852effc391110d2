package com.belvalor.desktop.media

import java.util.Locale

/** Alert box in normalized 0..1 coordinates ("x;y;w;h"). Not a pixel rect:
 *  see RectLayout.toPixelBounds for the conversion to a concrete render size. */
data class AlertBox(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    /**
     * Four fields separated by semicolons, each formatted with four decimals using
     * Locale.ROOT so the format does not depend on the system locale.
     */
    fun toSpecString(): String =
        listOf(x, y, w, h).joinToString(";") { value -> "%.4f".format(Locale.ROOT, value) }

    companion object {
        /** Parses "x;y;w;h"; returns null unless exactly four parseable floats are found. */
        fun parse(spec: String?): AlertBox? {
            if (spec == null) return null
            // Unparseable fields are dropped, so "1;x;2;3;4" still yields four numbers.
            val parts = spec.split(';').mapNotNull { it.toFloatOrNull() }
            if (parts.size != 4) return null
            // Parsed values pass through clampRect, so out-of-range specs are corrected rather
            // than rejected.
            return RectLayout.clampRect(AlertBox(parts[0], parts[1], parts[2], parts[3]))
        }
    }
}
