/*
 * Normalizes Twitch status responses and settings so that nested objects, strings and label lists
 * never hold null. The public extensions hand off to private sanitizers. Each sanitizer returns a
 * default instance for a null input. Otherwise it copies the object field by field, swapping null
 * strings and collections for empty ones and passing the other fields through unchanged. Language
 * is the only field given a non-empty fallback.
 */
package com.belvalor.shared.data.network

/**
 * A null label list becomes empty. Each entry is rebuilt, so even a null entry turns into a label
 * with empty id and description.
 */
fun TwitchStatusResponse.sanitized(): TwitchStatusResponse = TwitchStatusResponse(
    account = sanitizeTwitchAccount(account),
    contentLabels = contentLabels.orEmpty().map { sanitizeTwitchContentLabel(it) }
)

/**
 * Applies the same rules used for the settings nested in an account.
 */
fun TwitchSettings.sanitized(): TwitchSettings = sanitizeTwitchSettings(this)

// Rebuilds the account with empty strings in place of missing values; canReply is kept as sent.
private fun sanitizeTwitchAccount(account: TwitchAccount?): TwitchAccount {
    // A null account yields connected and configured false, with canReply true.
    if (account == null) return TwitchAccount()
    return TwitchAccount(
        connected = account.connected,
        broadcasterId = account.broadcasterId.orEmpty(),
        login = account.login.orEmpty(),
        displayName = account.displayName.orEmpty(),
        avatarUrl = account.avatarUrl.orEmpty(),
        settings = sanitizeTwitchSettings(account.settings),
        configured = account.configured,
        lastSyncError = account.lastSyncError.orEmpty(),
        canReply = account.canReply
    )
}

private fun sanitizeTwitchSettings(settings: TwitchSettings?): TwitchSettings {
    if (settings == null) return TwitchSettings()
    // language: null becomes "", then the blank check turns it into "ru"; "  " also becomes "ru",
    // while "en" passes through.
    return TwitchSettings(
        enabled = settings.enabled,
        title = settings.title.orEmpty(),
        categoryId = settings.categoryId.orEmpty(),
        categoryName = settings.categoryName.orEmpty(),
        tags = settings.tags.orEmpty(),
        language = settings.language.orEmpty().ifBlank { "ru" },
        contentClassificationLabels = settings.contentClassificationLabels.orEmpty(),
        brandedContent = settings.brandedContent,
        biography = settings.biography.orEmpty(),
        autoModLevel = settings.autoModLevel,
        slowMode = settings.slowMode,
        slowModeSeconds = settings.slowModeSeconds,
        followerMode = settings.followerMode,
        followerModeMinutes = settings.followerModeMinutes,
        subscriberMode = settings.subscriberMode,
        emoteMode = settings.emoteMode,
        uniqueChatMode = settings.uniqueChatMode,
        nonModeratorChatDelay = settings.nonModeratorChatDelay,
        nonModeratorDelaySeconds = settings.nonModeratorDelaySeconds
    )
}

private fun sanitizeTwitchContentLabel(label: TwitchContentLabel?): TwitchContentLabel {
    // A null entry becomes an empty label rather than being dropped, so the list size is
    // preserved.
    if (label == null) return TwitchContentLabel()
    return TwitchContentLabel(
        id = label.id.orEmpty(),
        description = label.description.orEmpty()
    )
}
