/*
 * Keeps overlay opacity percentages between 20 and 100: clampOpacity bounds a stored value, with
 * null giving 70, and stepOpacity moves by ten.
 */
package com.belvalor.desktop.app.overlay

object OpacityRules {
    fun clampOpacity(opacity: Int?): Int {
        if (opacity == null) {
            return 70
        }
        if (opacity < 20) {
            return 20
        }
        if (opacity > 100) {
            return 100
        }
        return opacity
    }

    fun stepOpacity(current: Int, increase: Boolean): Int {
        // For example, 95 stepped up becomes 100.
        val next = if (increase) current + 10 else current - 10
        if (next < 20) {
            return 20
        }
        if (next > 100) {
            return 100
        }
        return next
    }
}
