package com.belvalor.shared.data.network

/**
 * Client and host addresses of a tunnel. All four fields are required.
 */
data class MinecraftTunnelNetwork(
    val clientIpv4: String,
    val clientIpv6: String,
    val hostIpv4: String,
    val hostIpv6: String,
)
