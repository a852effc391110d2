/*
 * Holds a user's id, names, optional avatar and use time, each with a default.
 */
package com.belvalor.shared.data.network

data class CommunityInviteUse(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val usedAt: String = "",
)
