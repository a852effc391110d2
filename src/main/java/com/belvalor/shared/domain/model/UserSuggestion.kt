package com.belvalor.shared.domain.model

/**
 * No defaults except blockedAt, so a suggestion is unblocked unless a block time is given.
 */
data class UserSuggestion(
    val userId: String,
    val displayName: String,
    val username: String,
    val avatarId: String,
    /** Non-null when this user is blocked. */
    val blockedAt: String? = null,
)
