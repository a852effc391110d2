/*
 * Allowlist user entry: text fields default to empty, avatarUri to null.
 */
package com.belvalor.shared.data.network

data class ChatAllowlistUser(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null
)
