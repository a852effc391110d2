/*
 * Holds a playback snapshot where every field has a default, so NowPlaying() reads as nothing
 * playing at zero progress.
 */
package com.belvalor.shared.data.network

data class NowPlaying(
    val playing: Boolean = false,
    val track: String = "",
    val artists: String = "",
    val albumArt: String? = null,
    val url: String? = null,
    val progressMs: Int = 0,
    val durationMs: Int = 0,
)
