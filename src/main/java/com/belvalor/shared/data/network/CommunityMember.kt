/*
 * Holds a member's identity, avatar, role and mute state; every property has a default value.
 */
package com.belvalor.shared.data.network

/**
 * Only avatarUri, mutedUntil and roleId may be null, and each defaults to null; the role name,
 * colour and icon default to empty.
 */
data class CommunityMember(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "pickle_neon",
    val role: String = "member",
    val mutedUntil: String? = null,
    val joinedAt: String = "",
    val roleId: Long? = null,
    val roleName: String = "",
    val roleColor: String = "",
    val roleIcon: String = "",
)
