package com.belvalor.shared.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a partial or empty JSON object still decodes.
 */
@Serializable
data class YouTubeAccount(
    val connected: Boolean = false,
    val channelId: String? = null,
    val channelTitle: String? = null,
    val channelAvatarUrl: String? = null,
    val settings: YouTubeSettings? = null,
    val configured: Boolean = false,
    val watermarkApplied: Boolean = false,
    val watermarkError: String? = null,
)

@Serializable
data class YouTubeSettings(
    val enabled: Boolean = false,
    val distributionFormat: String? = null,
    // Metadata defaults
    val privacyStatus: String? = null,
    val categoryId: String? = null,
    val madeForKids: Boolean = false,
    val ageRestricted: Boolean = false,
    // Features
    val automaticChapters: Boolean = false,
    val featuredPlaces: Boolean = false,
    val automaticConcepts: Boolean = false,
    val tags: List<String>? = null,
    val videoLanguage: String? = null,
    val metadataLanguage: String? = null,
    // Comments settings
    val commentsEnabled: Boolean = false,
    val commentModeration: String? = null,
    val commenterScope: String? = null,
    val commentSort: String? = null,
    val showRatings: Boolean = false,
    // Live settings
    val chatEnabled: Boolean = false,
    val chatReplay: Boolean = false,
    val chatTranslation: Boolean = false,
    val fanLeaderboard: Boolean = false,
    val chatParticipants: String? = null,
    val liveReactions: Boolean = false,
    val slowModeEnabled: Boolean = false,
    val slowModeSeconds: Int = 0,
    val latencyPreference: String? = null,
    val enableDvr: Boolean = false,
    val autoStart: Boolean = false,
    val autoStop: Boolean = false,
)

/**
 * account has no default, so the key must be present in the payload even when its value is null.
 */
@Serializable
data class YouTubeStatusResponse(
    val account: YouTubeAccount?,
    val apiManagedFields: List<String>? = emptyList(),
    val studioOnlyFields: List<String>? = emptyList(),
)

/**
 * Lists absent from the payload or sent as null both end up as empty lists, never null.
 */
fun YouTubeStatusResponse.sanitized(): YouTubeStatusResponse = copy(
    account = sanitizeYouTubeAccount(account),
    apiManagedFields = apiManagedFields ?: emptyList(),
    studioOnlyFields = studioOnlyFields ?: emptyList()
)

fun YouTubeSettings.sanitized(): YouTubeSettings = sanitizeYouTubeSettings(this)

private fun sanitizeYouTubeAccount(account: YouTubeAccount?): YouTubeAccount {
    // A missing account becomes a disconnected, unconfigured default, so callers never handle a
    // null account after sanitizing.
    val source = account ?: return YouTubeAccount()
    // Nullable text fields become empty strings, not null, so the UI can read them without null
    // checks; settings are sanitized too.
    return source.copy(
        channelId = source.channelId.orEmpty(),
        channelTitle = source.channelTitle.orEmpty(),
        channelAvatarUrl = source.channelAvatarUrl.orEmpty(),
        settings = sanitizeYouTubeSettings(source.settings),
        watermarkError = source.watermarkError.orEmpty()
    )
}

// Missing or blank values fall back to the default options.
private fun sanitizeYouTubeSettings(settings: YouTubeSettings?): YouTubeSettings {
    // A null settings object yields YouTubeSettings() with its raw defaults, so string fields stay
    // null there, unlike the filled fallbacks below.
    val source = settings ?: return YouTubeSettings()
    // Null and blank strings are treated alike: orEmpty turns null into "", then ifBlank swaps in
    // the default, so "  " also becomes e.g. "public". Booleans and slowModeSeconds pass through
    // unchanged.
    return source.copy(
        distributionFormat = source.distributionFormat.orEmpty().ifBlank { "horizontal" },
        privacyStatus = source.privacyStatus.orEmpty().ifBlank { "public" },
        categoryId = source.categoryId.orEmpty().ifBlank { "20" },
        tags = source.tags ?: emptyList(),
        videoLanguage = source.videoLanguage.orEmpty().ifBlank { "ru" },
        metadataLanguage = source.metadataLanguage.orEmpty().ifBlank { "ru" },
        commentModeration = source.commentModeration.orEmpty().ifBlank { "basic" },
        commenterScope = source.commenterScope.orEmpty().ifBlank { "everyone" },
        commentSort = source.commentSort.orEmpty().ifBlank { "top" },
        chatParticipants = source.chatParticipants.orEmpty().ifBlank { "everyone" },
        latencyPreference = source.latencyPreference.orEmpty().ifBlank { "low" }
    )
}
