/*
 * Holds a TikTok account's connection, profile, nested settings and eligibility state; every field
 * has a default, so an omitted value becomes false, empty or default settings.
 */
package com.belvalor.shared.data.network

data class TikTokAccount(
    val connected: Boolean = false,
    val openId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUrl: String = "",
    val settings: TikTokSettings = TikTokSettings(),
    val configured: Boolean = false,
    val liveEligible: Boolean = false,
    val eligibilityCode: String = "",
    val eligibilityMessage: String = "",
    val lastSyncError: String = "",
)
