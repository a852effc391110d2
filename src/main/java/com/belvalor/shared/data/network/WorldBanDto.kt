/*
 * Holds a user's identity and avatar fields; every field has a default, avatarUri null.
 */
package com.belvalor.shared.data.network

data class WorldBanDto(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val avatarId: String = "",
    val avatarFrameId: String = ""
)
