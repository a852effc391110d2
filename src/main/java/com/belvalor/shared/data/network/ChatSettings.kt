package com.belvalor.shared.data.network

/** Chat privacy settings. */
data class ChatSettings(
    val directMessagePolicy: String = "friends",
    val allowedUsers: List<ChatAllowlistUser> = emptyList(),
    val communityInvitePolicy: String = "friends",
    val communityInviteAllowed: List<ChatAllowlistUser> = emptyList(),
    val callPolicy: String = "friends",
)
