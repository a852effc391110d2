/*
 * Immutable value for one player's identity, avatar, frame and role.
 */
package com.belvalor.shared.data.network

/**
 * Role defaults to "guest", and avatarUri is the only field that may be null.
 */
data class MinecraftWorldPlayerDto(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val role: String = "guest",
    val avatarFrameId: String = ""
)
