/*
 * Immutable Twitch channel and chat configuration; every field has a default, so callers can name
 * only the values they change.
 */
package com.belvalor.shared.data.network

/**
 * Each chat mode flag pairs with a number, such as slowMode with slowModeSeconds (default 30), and
 * the number is stored separately from its flag.
 */
data class TwitchSettings(
    val enabled: Boolean = false, val title: String = "", val categoryId: String = "", val categoryName: String = "",
    val tags: List<String> = listOf("Brinewave", "Gaming"), val language: String = "ru", val contentClassificationLabels: List<String> = emptyList(), val brandedContent: Boolean = false, val biography: String = "", val autoModLevel: Int = 2,
    val slowMode: Boolean = false, val slowModeSeconds: Int = 30, val followerMode: Boolean = false, val followerModeMinutes: Int = 0,
    val subscriberMode: Boolean = false, val emoteMode: Boolean = false, val uniqueChatMode: Boolean = false, val nonModeratorChatDelay: Boolean = false, val nonModeratorDelaySeconds: Int = 2,
)
