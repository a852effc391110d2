package com.belvalor.shared.data.network

/** A user's appeal against an account ban. */
data class ModerationAppeal(
    val banId: Long, val userId: String, val displayName: String,
    val username: String, val banReason: String,
    val bannedUntil: String? = null, val appealText: String = "",
    val appealedAt: String? = null, val status: String = "pending"
)
