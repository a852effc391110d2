/*
 * Pairs a user id with a reason string; both default to empty.
 */
package com.belvalor.shared.data.network

data class WorldInviteSkipDto(
    val userId: String = "",
    val reason: String = ""
)
