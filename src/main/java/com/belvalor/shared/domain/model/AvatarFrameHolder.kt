package com.belvalor.shared.domain.model

/** A user who holds one particular avatar frame. */
data class AvatarFrameHolder(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val equipped: Boolean = false,
)
