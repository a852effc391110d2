/*
 * Profile and presence data for a direct chat user; every field has a default.
 */
package com.belvalor.shared.data.network

data class DirectChatUser(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "",
    val role: String = "user",
    val isOnline: Boolean = false,
    val lastSeenAt: String = "",
    val birthdayToday: Boolean = false
)
