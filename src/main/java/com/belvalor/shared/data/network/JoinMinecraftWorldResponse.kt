/*
 * Join result: the joined world, its tunnel URL, a role string and the tunnel network.
 */
package com.belvalor.shared.data.network

data class JoinMinecraftWorldResponse(
    val room: MinecraftWorldDto,
    val tunnelUrl: String,
    val role: String,
    val network: MinecraftTunnelNetwork,
)
