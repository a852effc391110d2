package com.belvalor.shared.data.network

/**
 * Details of a world: the world itself, its host and its players.
 */
data class MinecraftWorldDetailsDto(
    val world: MinecraftWorldDto? = null,
    val hostUsername: String = "",
    val hostAvatarUri: String? = null,
    val players: List<MinecraftWorldPlayerDto> = emptyList(),
    /** The caller's online-alert flag for this world; off when absent. */
    val hostAlertOn: Boolean = false,
    /** Whether the caller owns this world; `false` when absent. */
    val isOwner: Boolean = false,
)
