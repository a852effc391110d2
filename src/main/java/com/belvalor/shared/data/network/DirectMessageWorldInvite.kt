/*
 * Holds one world invitation carried in a direct message, with defaults for every field.
 */
package com.belvalor.shared.data.network

data class DirectMessageWorldInvite(
    val id: Long = 0L,
    val roomId: String = "",
    val worldName: String = "",
    val worldAvatarUri: String = "",
    val hostId: String = "",
    val hostName: String = "",
    val open: Boolean = false
)
