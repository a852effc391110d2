package com.belvalor.shared.data.network

/** один элемент списка забаненных. */
data class VoiceBanDto(
    val id: Long = 0,
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val channelId: Long = 0,
    val channelName: String = "",
    val until: String? = null,
    val createdAt: String? = null,
)
