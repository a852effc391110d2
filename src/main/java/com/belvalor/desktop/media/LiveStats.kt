package com.belvalor.desktop.media

/**
 * Live streaming statistics.
 */
data class LiveStats(
    val fps: Int = 0,
    val kbps: Int? = null,
    val dropped: Long = 0,
    val sentFrames: Long = 0,
)
