/*
 * User ban body; the reason is required, and the duration and report id default to null.
 */
package com.belvalor.shared.data.network

data class BanUserRequest(
    val reason: String,
    val durationHours: Long? = null,
    val reportId: Long? = null,
)
