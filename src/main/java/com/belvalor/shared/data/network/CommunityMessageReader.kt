/*
 * One reader of a community message; every field has a default, and only avatarUri may be null.
 */
package com.belvalor.shared.data.network

data class CommunityMessageReader(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "pickle_neon",
    val role: String = "member",
)
