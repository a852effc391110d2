/*
 * One security log entry; every field defaults to zero or an empty string.
 */
package com.belvalor.shared.data.network

data class SecurityEvent(
    val id: Long = 0,
    val kind: String = "",
    val deviceName: String = "",
    val country: String = "",
    val createdAt: String = ""
)
