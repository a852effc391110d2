package com.belvalor.shared.data.network

/** ответ со списком банов в голосовых каналах. */
data class VoiceBansResponse(
    val items: List<VoiceBanDto>? = null,
)
