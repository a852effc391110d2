/*
 * Reports webhook state with a hint rather than the full URL, and the same message fields as the
 * request.
 */
package com.belvalor.shared.data.network

/**
 * The defaults give an available, unconfigured, enabled webhook with color #5865F2; avatarUrl,
 * lastError and lastSentAt stay null unless set.
 */
data class DiscordWebhookSettings(
    val available: Boolean = true,
    val configured: Boolean = false,
    val webhookHint: String = "",
    val enabled: Boolean = true,
    val message: String = "",
    val title: String = "",
    val color: String = "#5865F2",
    val botName: String = "",
    val avatarMediaId: String = "",
    val avatarUrl: String? = null,
    val lastError: String? = null,
    val lastSentAt: String? = null
)
