/*
 * Holds one immutable set of YouTube options for video, comments, chat and live streaming, each
 * with a default value.
 */
package com.belvalor.shared.data.network

/**
 * Every parameter has a default, so YouTubeSettings() gives a value with enabled false, and
 * copy(slowModeEnabled = true) changes one field and keeps the rest. Equality compares all the
 * fields listed here. The String fields and slowModeSeconds are not checked here, so any text or
 * number is accepted.
 */
data class YouTubeSettings(
    val enabled: Boolean = false,
    val distributionFormat: String = "horizontal",
    val privacyStatus: String = "public",
    val categoryId: String = "20",
    val madeForKids: Boolean = false,
    val ageRestricted: Boolean = false,
    val automaticChapters: Boolean = true,
    val featuredPlaces: Boolean = true,
    val automaticConcepts: Boolean = true,
    val tags: List<String> = listOf("pickle", "stream"),
    val videoLanguage: String = "ru",
    val metadataLanguage: String = "ru",
    val commentsEnabled: Boolean = true,
    val commentModeration: String = "basic",
    val commenterScope: String = "everyone",
    val commentSort: String = "top",
    val showRatings: Boolean = true,
    val chatEnabled: Boolean = true,
    val chatReplay: Boolean = true,
    val chatTranslation: Boolean = false,
    val fanLeaderboard: Boolean = false,
    val chatParticipants: String = "everyone",
    val liveReactions: Boolean = true,
    val slowModeEnabled: Boolean = false,
    val slowModeSeconds: Int = 5,
    val latencyPreference: String = "low",
    val enableDvr: Boolean = true,
    val autoStart: Boolean = true,
    val autoStop: Boolean = true,
)
