/*
 * Bundles user identity, avatar and creation-time strings; every property has a default, so
 * no-argument construction works.
 */
package com.belvalor.shared.data.network

data class CommunityJoinRequest(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "pickle_neon",
    val createdAt: String = "",
)
