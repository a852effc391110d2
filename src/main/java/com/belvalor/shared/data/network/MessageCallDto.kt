/*
 * Holds call status, duration in seconds and caller id; every field has a default.
 */
package com.belvalor.shared.data.network

data class MessageCallDto(
    val status: String = "",
    val durationSec: Int = 0,
    val callerId: String = ""
)
