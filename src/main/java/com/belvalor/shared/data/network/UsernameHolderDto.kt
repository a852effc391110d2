package com.belvalor.shared.data.network

/** Summary of the user holding a taken username. */
data class UsernameHolderDto(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val role: String = "user",
)
