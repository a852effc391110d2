package com.belvalor.shared.data.network

/** A community ban. */
data class CommunityBan(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val reason: String = "",
    val createdAt: String = "",
)
