/*
 * Holds a user's status text with update and expiry time strings; every field defaults to an empty
 * string.
 */
package com.belvalor.shared.data.network

data class UserStatusDto(
    val userId: String = "",
    val text: String = "",
    val updatedAt: String = "",
    val expiresAt: String = "",
)
