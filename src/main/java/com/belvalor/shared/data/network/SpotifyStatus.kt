package com.belvalor.shared.data.network

/** Spotify-koppeling voor de huidige gebruiker. */
data class SpotifyStatus(
    /** Spotify is geconfigureerd. */
    val configured: Boolean = false,
    /** De gebruiker heeft Spotify gekoppeld. */
    val connected: Boolean = false,
    /** Display-naam van het Spotify-account. */
    val displayName: String = "",
    val showOnProfile: Boolean = true,
)
