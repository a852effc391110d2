package com.belvalor.desktop.media.rtc

/** Target capture resolution and frame rate. */
data class ScreenQuality(val width: Int, val height: Int, val fps: Int) {
    companion object {
        val HD = ScreenQuality(1280, 720, 30)
        /**
         * Twice the frame rate of HD, as well as a larger resolution.
         */
        val FULL_HD = ScreenQuality(1920, 1080, 60)
    }
}
