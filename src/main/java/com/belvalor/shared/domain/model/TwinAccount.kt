/*
 * Holds one account's identity, device and status values as an immutable record.
 */
package com.belvalor.shared.domain.model

/**
 * Each property has a default, so an instance can be built with no arguments.
 */
data class TwinAccount(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val match: String = "",
    val deviceModel: String = "",
    val hits: Long = 0,
    val lastSeen: String? = null,
    val banned: Boolean = false,
    val frozen: Boolean = false,
)
