/*
 * Player identity and avatar fields; strings default empty, avatarUri to null.
 */
package com.belvalor.shared.data.network

data class GlobalServerPlayerDto(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null
)
