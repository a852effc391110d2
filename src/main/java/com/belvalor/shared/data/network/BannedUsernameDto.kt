/*
 * Holds one banned-username entry; every field has a default, and only bannedBy may be null.
 */
package com.belvalor.shared.data.network

data class BannedUsernameDto(
    val username: String = "",
    val reason: String = "",
    val bannedBy: String? = null,
    val createdAt: String = "",
)
