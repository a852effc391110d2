/*
 * Holds a showcase mode, an optional music track and a music availability flag; mode defaults to
 * "steam".
 */
package com.belvalor.shared.data.network

data class ProfileShowcase(
    val mode: String = "steam",
    val track: MusicTrack? = null,
    val musicAvailable: Boolean = false
)
