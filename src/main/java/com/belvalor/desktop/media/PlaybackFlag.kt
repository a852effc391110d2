package com.belvalor.desktop.media

/**
 * Global playback switch. Not part of saved settings: every launch starts with playback enabled.
 */
object PlaybackFlag {
    @Volatile
    var enabled: Boolean = true
        private set
}
