package com.belvalor.shared.data.network

/**
 * Every field has a default, so any value the source omits falls back to it, e.g. port and
 * javaPort become 0 and status becomes "online". isJavaOnly is false for "both", and editionLabel
 * reads only the exact lowercase strings, so "Java" shows as Bedrock.
 */
data class GlobalServerDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val avatarUri: String? = null,
    val theme: String = "social",
    val worldType: String = "global",
    val version: String = "",
    val hostUserId: String = "",
    val hostName: String = "",
    val hostUsername: String = "",
    val host: String = "",
    val port: Int = 0,
    val address: String = "",
    val status: String = "online",
    val guestCount: Int = 0,
    val maxPlayers: Int = 0,
    val reachable: Boolean = true,
    val isOwner: Boolean = false,
    val createdAt: String = "",
    val updatedAt: String = "",
    /** "java", "both", or anything else (including null) for Bedrock. */
    val edition: String? = null,
    /** Java game port; 0 by default. */
    val javaPort: Int = 0
) {
    /** True only when the edition is "java". */
    val isJavaOnly: Boolean get() = edition == "java"

    /** Display label for the edition. */
    val editionLabel: String
        get() = when (edition) {
            "java" -> "Java"
            "both" -> "Java + Bedrock"
            else   -> "Bedrock"
        }
}
