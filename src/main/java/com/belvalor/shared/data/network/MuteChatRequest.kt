/*
 * Carries a chat mute: user, reason, and optional durationHours, defaulting null.
 */
package com.belvalor.shared.data.network

data class MuteChatRequest(
    val userId: String,
    val reason: String,
    val durationHours: Long? = null,
)
