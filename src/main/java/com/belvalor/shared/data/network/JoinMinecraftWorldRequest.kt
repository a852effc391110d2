/*
 * Request body for joining a Minecraft world, with an optional password that defaults to none.
 */
package com.belvalor.shared.data.network

data class JoinMinecraftWorldRequest(
    val password: String? = null,
)
