/*
 * Rebuilds deserialized Restream status data so that null strings and nested objects become
 * defaults. sanitized() on a status response passes its account and TikTok channel to private
 * helpers. Each helper returns an all-default object for null input; otherwise it copies the flags
 * as they are and replaces null strings with empty ones.
 */
package com.belvalor.shared.data.network

// Deserialized responses may carry nulls in non-null fields; replace them with defaults.
fun RestreamStatusResponse.sanitized(): RestreamStatusResponse {
    return RestreamStatusResponse(
        sanitizeRestreamAccount(account),
        sanitizeRestreamTikTokChannel(tiktokChannel),
        chatSupported,
    )
}

fun RestreamSettings?.sanitized(): RestreamSettings {
    // A null receiver gives disabled settings.
    return RestreamSettings(this?.enabled ?: false)
}

private fun sanitizeRestreamAccount(value: RestreamAccount?): RestreamAccount {
    val source = value ?: return RestreamAccount()
    return RestreamAccount(
        source.connected,
        source.configured,
        source.username ?: "",
        source.settings.sanitized(),
        source.reconnectRequired,
        source.lastSyncError ?: "",
    )
}

private fun sanitizeRestreamTikTokChannel(value: RestreamTikTokChannel?): RestreamTikTokChannel {
    val source = value ?: return RestreamTikTokChannel()
    return RestreamTikTokChannel(
        source.found,
        source.active,
        source.displayName ?: "",
        source.url ?: "",
    )
}
