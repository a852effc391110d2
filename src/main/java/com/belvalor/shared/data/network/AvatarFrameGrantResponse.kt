/*
 * Result of a frame grant; every field has a default, so missing values become empty strings or
 * false.
 */
package com.belvalor.shared.data.network

data class AvatarFrameGrantResponse(
    val frameId: String = "",
    val userId: String = "",
    val owned: Boolean = false,
    val granted: Boolean = false,
    val revoked: Boolean = false
)
