/*
 * Holds a webhook URL, an enabled flag and the message's text, title, color, bot name and avatar
 * media id; all strings default to blank.
 */
package com.belvalor.shared.data.network

data class DiscordWebhookRequest(
    val webhookUrl: String = "",
    val enabled: Boolean = true,
    val message: String = "",
    val title: String = "",
    val color: String = "",
    val botName: String = "",
    val avatarMediaId: String = ""
)
