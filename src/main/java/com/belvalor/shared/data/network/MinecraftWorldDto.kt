/*
 * Holds one Minecraft world's details as a single immutable value: identity, host and connection
 * flags, player counts, password access state and optional nested bypass and community data.
 * Timestamps stay as unparsed strings.
 */
package com.belvalor.shared.data.network

/**
 * Only id, name, hostUserId, hostName, port, createdAt and updatedAt lack defaults, so every
 * construction must supply them. As a data class, equality covers every field, nested objects
 * included.
 */
data class MinecraftWorldDto(
    val id: String,
    val name: String,
    val description: String = "",
    val avatarUri: String? = null,
    val theme: String = "social",
    val worldType: String = "local",
    val version: String = "Bedrock latest",
    val useWorldName: Boolean = false,
    val edition: String = "bedrock",
    val hostUserId: String,
    val hostName: String,
    val port: Int,
    val status: String = "preparing",
    val hostConnected: Boolean = false,
    val minecraftReady: Boolean = false,
    val guestCount: Int = 0,
    val maxPlayers: Int = 20,
    val createdAt: String,
    val updatedAt: String,
    val lastSeenAt: String? = null,
    val lastMinecraftPacketAt: String? = null,
    val hostConnectedAt: String? = null,
    val passwordProtected: Boolean = false,
    val passwordAccess: Boolean = false,
    val passwordAttemptsLeft: Int = 0,
    val passwordLockedUntil: String? = null,
    val passwordBypass: WorldPasswordBypassDto? = null,
    val community: WorldCommunityDto? = null
)
