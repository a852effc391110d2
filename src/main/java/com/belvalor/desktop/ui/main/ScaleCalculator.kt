package com.belvalor.desktop.ui.main

object ScaleCalculator {
    // Grows up to 1.5x above the reference size; below it shrinks, but never under 0.85x.
    fun computeScale(w: Float, h: Float): Float {
        val ref = 1360f to 820f
        val min = 1100f to 680f
        val byW0 = w / ref.first
        val byH0 = h / ref.second
        // The smaller ratio wins so content fits both axes; 2040x1230 gives 1.5.
        val autoScale = minOf(byW0, byH0)
        return when {
            autoScale >= 1f -> autoScale.coerceAtMost(1.5f)
            else -> {
                // Below the reference size, scale is measured against the minimum size: 990x680
                // gives 0.9.
                val byW1 = w / min.first
                val byH1 = h / min.second
                minOf(byW1, byH1).coerceAtMost(1f).coerceAtLeast(0.85f)
            }
        }
    }
}
