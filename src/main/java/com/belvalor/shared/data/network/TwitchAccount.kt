/*
 * Holds a linked Twitch channel's identity, stream settings and sync state; every field has a
 * default.
 */
package com.belvalor.shared.data.network

/**
 * Only canReply defaults to true, so a default-built account still allows replies.
 */
data class TwitchAccount(
    val connected: Boolean = false,

    val broadcasterId: String = "",

    val login: String = "",

    val displayName: String = "",

    val avatarUrl: String = "",

    val settings: TwitchSettings = TwitchSettings(),

    val configured: Boolean = false,

    val lastSyncError: String = "",

    val canReply: Boolean = true
)
