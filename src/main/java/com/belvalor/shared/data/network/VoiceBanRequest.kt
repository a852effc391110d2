package com.belvalor.shared.data.network

/** тело запроса на бан пользователя в голосовом канале на [minutes] минут. */
data class VoiceBanRequest(
    val userId: String,
    val channelId: Long,
    val minutes: Int,
)
