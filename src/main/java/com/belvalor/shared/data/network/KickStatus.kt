/*
 * Status snapshot of the stream setup: support, configuration, enabled and live flags, server URL,
 * a preview of the key, and the linked account; every field defaults to false or empty.
 */
package com.belvalor.shared.data.network

data class KickStatus(
    val supported: Boolean = false,
    val configured: Boolean = false,
    val enabled: Boolean = false,
    val serverUrl: String = "",
    val keyPreview: String = "",
    val live: Boolean = false,
    val oauthAvailable: Boolean = false,
    val connected: Boolean = false,
    val username: String = "",
    val avatarUrl: String = "",
)
