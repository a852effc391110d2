package com.belvalor.shared.data.network

/**
 * Результат выхода на других устройствах:
 * signedOut = сколько сессий инвалидировано.
 */
data class SignedOutOthers(
    val signedOut: Int = 0,
)
