package com.belvalor.shared.data.network

/** One automod log entry. */
data class CommunityAutomodLogEntry(
    val id: Long = 0L,
    val userId: String? = null,
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val rule: String = "",
    val action: String = "",
    val excerpt: String = "",
    val createdAt: String = "",
)
