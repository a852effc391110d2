package com.belvalor.shared.data.network

/**
 * A signed-in device as the backend reports it.
 */
data class AccountDevice(
    val id: String = "",
    val name: String = "",
    val model: String = "",
    val platform: String = "android",
    val appVersion: String = "",
    val country: String = "",
    val current: Boolean = false,
    val lastSeenAt: String = "",
    val firstSeenAt: String = "",
    val userAgent: String = "",
)
