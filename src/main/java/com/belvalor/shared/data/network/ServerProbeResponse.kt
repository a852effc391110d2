/*
 * Describes a probed server's address, version, player counts, mode and ports; every field has a
 * default, so it builds with no arguments.
 */
package com.belvalor.shared.data.network

data class ServerProbeResponse(
    val host: String = "",
    val port: Int = 0,
    val address: String = "",
    val motd: String = "",
    val version: String = "",
    val onlinePlayers: Int = 0,
    val maxPlayers: Int = 0,
    val gameMode: String = "",
    val javaPort: Int = 0,
    val crossplay: Boolean = false,
)
