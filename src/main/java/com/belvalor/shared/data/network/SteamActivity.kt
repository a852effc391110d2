/*
 * Describes Steam play activity; built with no arguments, both flags are false and the strings are
 * empty or null.
 */
package com.belvalor.shared.data.network

/**
 * The name private needs backticks because it is a Kotlin keyword.
 */
data class SteamActivity(
    val connected: Boolean = false,
    val playing: Boolean = false,
    val game: String = "",
    val appId: String = "",
    val imageUrl: String? = null,
    val lastPlayedAt: String? = null,
    val profileUrl: String? = null,
    val `private`: Boolean = false
)
