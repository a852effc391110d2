/*
 * Describes a user's room with its host, player counts, password flags and version; every field
 * defaults to empty, zero or false.
 */
package com.belvalor.shared.data.network

data class PlayingWorldDto(
    val userId: String = "",
    val roomId: String = "",
    val worldName: String = "",
    val role: String = "",
    val hostUserId: String = "",
    val hostName: String = "",
    val players: Int = 0,
    val maxPlayers: Int = 0,
    val passwordProtected: Boolean = false,
    val passwordAccess: Boolean = false,
    val version: String = "",
)
