package com.belvalor.shared.data.network

/**
 * API-контракт принудительных обновлений: порог minimumVersionCode и тексты сообщений.
 */
data class AppUpdatePolicy(
    val platform: String = "android",
    val enabled: Boolean = false,
    val minimumVersionCode: Int = 1,
    val minimumVersionName: String = "",
    val updateUrl: String = "https://updates.example/download",
    val messageRu: String = "",
    val messageEn: String = "",
    val messages: Map<String, String> = emptyMap(),
    val updatedAt: String = ""
)
