package com.belvalor.shared.data.network

/** Eén gebruiker in de staff-lijst. */
data class StaffUserItem(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val role: String = "user",
    val createdAt: String = "",
    val lastSeenAt: String? = null,
    val twinCount: Int = 0,
    val followers: Int = 0,
    val level: Int = 1,
    val banned: Boolean = false,
    val frozen: Boolean = false
)
