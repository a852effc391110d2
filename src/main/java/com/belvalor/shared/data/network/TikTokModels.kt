/*
 * Rebuilds TikTok status, account and settings objects so nullable or missing deserialized values
 * become non-null defaults. Each public sanitized() extension delegates to a private helper. The
 * status helper calls the account helper, which calls the settings helper, so one call cleans the
 * whole nested tree.
 */
package com.belvalor.shared.data.network

/**
 * A null capabilities value is replaced by its empty form. The account and manual-ingest parts go
 * through their own helpers.
 */
fun TikTokStatusResponse.sanitized(): TikTokStatusResponse = TikTokStatusResponse(
    account = sanitizeTikTokAccount(account),
    capabilities = capabilities.orEmpty(),
    manualIngest = sanitizeTikTokManualIngest(manualIngest)
)

fun TikTokManualIngestStatus.sanitized(): TikTokManualIngestStatus = sanitizeTikTokManualIngest(this)

// Deserialized values may still hold nulls; missing objects fall back to their defaults.
private fun sanitizeTikTokManualIngest(value: TikTokManualIngestStatus?): TikTokManualIngestStatus {
    // A null status yields all-false flags and empty strings from the constructor defaults.
    // Otherwise the flags are copied unchanged.
    if (value == null) return TikTokManualIngestStatus()
    return TikTokManualIngestStatus(
        supported = value.supported,
        configured = value.configured,
        enabled = value.enabled,
        serverUrl = value.serverUrl.orEmpty(),
        keyPreview = value.keyPreview.orEmpty()
    )
}

fun TikTokSettings.sanitized(): TikTokSettings = sanitizeTikTokSettings(this)

/**
 * A null account becomes a default TikTokAccount(). Otherwise each nullable string becomes empty
 * and the nested settings are cleaned as well.
 */
private fun sanitizeTikTokAccount(account: TikTokAccount?): TikTokAccount {
    if (account == null) return TikTokAccount()
    return TikTokAccount(
        connected = account.connected,
        openId = account.openId.orEmpty(),
        displayName = account.displayName.orEmpty(),
        username = account.username.orEmpty(),
        avatarUrl = account.avatarUrl.orEmpty(),
        settings = sanitizeTikTokSettings(account.settings),
        configured = account.configured,
        liveEligible = account.liveEligible,
        eligibilityCode = account.eligibilityCode.orEmpty(),
        eligibilityMessage = account.eligibilityMessage.orEmpty(),
        lastSyncError = account.lastSyncError.orEmpty()
    )
}

// Blank visibility, audience and moderation level get the fallbacks "public", "all" and "standard".
private fun sanitizeTikTokSettings(settings: TikTokSettings?): TikTokSettings {
    if (settings == null) return TikTokSettings()
    // Example: a null visibility turns empty through orEmpty, then ifBlank gives "public", and a
    // value of only spaces also becomes "public". blockedKeywords gets only an empty fallback, and
    // the flags and minimumFollowerAge are copied as-is.
    return TikTokSettings(
        enabled = settings.enabled,
        biography = settings.biography.orEmpty(),
        visibility = settings.visibility.orEmpty().ifBlank { "public" },
        audience = settings.audience.orEmpty().ifBlank { "all" },
        contentDisclosure = settings.contentDisclosure,
        brandedContent = settings.brandedContent,
        promotionalContent = settings.promotionalContent,
        ageRestricted = settings.ageRestricted,
        commentsEnabled = settings.commentsEnabled,
        giftsEnabled = settings.giftsEnabled,
        rankingEnabled = settings.rankingEnabled,
        autoCoverEnabled = settings.autoCoverEnabled,
        moderationLevel = settings.moderationLevel.orEmpty().ifBlank { "standard" },
        blockedKeywords = settings.blockedKeywords.orEmpty(),
        subscriberOnlyChat = settings.subscriberOnlyChat,
        followersOnlyChat = settings.followersOnlyChat,
        minimumFollowerAge = settings.minimumFollowerAge
    )
}
