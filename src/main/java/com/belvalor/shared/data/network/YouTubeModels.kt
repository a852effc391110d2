/*
 * Normalizes decoded YouTube status data so callers get non-null values: null lists become empty,
 * null strings become empty or take a default, and a missing account or settings object becomes a
 * default-constructed instance. The status sanitizer passes its account to the account helper,
 * which also sanitizes the nested settings, so one call covers the whole tree.
 */
package com.belvalor.shared.data.network

fun YouTubeStatusResponse.sanitized(): YouTubeStatusResponse = copy(
    account = sanitizeYouTubeAccount(account),
    apiManagedFields = apiManagedFields ?: emptyList(),
    studioOnlyFields = studioOnlyFields ?: emptyList()
)

fun YouTubeSettings.sanitized(): YouTubeSettings = sanitizeYouTubeSettings(this)

private fun sanitizeYouTubeAccount(account: YouTubeAccount?): YouTubeAccount {
    // A null account returns YouTubeAccount() directly, skipping the field normalization below.
    val source = account ?: return YouTubeAccount()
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
    val source = settings ?: return YouTubeSettings()
    // orEmpty followed by ifBlank sends null, empty and whitespace-only values to the default, so
    // privacyStatus "  " becomes "public"; non-blank values are kept untrimmed.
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
