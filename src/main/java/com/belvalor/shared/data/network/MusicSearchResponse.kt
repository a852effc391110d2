/*
 * Wraps a music search reply; tracks stays null unless supplied.
 */
package com.belvalor.shared.data.network

data class MusicSearchResponse(
    val tracks: List<MusicTrack>? = null,
)
