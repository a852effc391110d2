/*
 * Describes one music track; albumArt and url may be null.
 */
package com.belvalor.shared.data.network

data class MusicTrack(
    val id: String = "",
    val name: String = "",
    val artists: String = "",
    val albumArt: String? = null,
    val url: String? = null,
    val durationMs: Int = 0,
)
