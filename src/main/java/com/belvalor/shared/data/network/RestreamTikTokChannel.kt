/*
 * Holds TikTok channel flags and details, defaulting to false and empty strings.
 */
package com.belvalor.shared.data.network

data class RestreamTikTokChannel(
    val found: Boolean = false,
    val active: Boolean = false,
    val displayName: String = "",
    val url: String = ""
)
