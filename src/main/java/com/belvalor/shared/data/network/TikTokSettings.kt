/*
 * Holds TikTok posting, chat and moderation options as one immutable value, so callers change
 * single fields through copy().
 */
package com.belvalor.shared.data.network

/**
 * Every field has a default, so TikTokSettings() gives enabled false, visibility public, audience
 * all, moderation standard and an empty keyword list.
 */
data class TikTokSettings(
    val enabled: Boolean = false,
    val biography: String = "",
    val visibility: String = "public",
    val audience: String = "all",
    val contentDisclosure: Boolean = false,
    val brandedContent: Boolean = false,
    val promotionalContent: Boolean = false,
    val ageRestricted: Boolean = false,
    val commentsEnabled: Boolean = true,
    val giftsEnabled: Boolean = true,
    val rankingEnabled: Boolean = true,
    val autoCoverEnabled: Boolean = true,
    val moderationLevel: String = "standard",
    val blockedKeywords: List<String> = emptyList(),
    val subscriberOnlyChat: Boolean = false,
    val followersOnlyChat: Boolean = false,
    val minimumFollowerAge: Int = 0
)
