/*
 * Reports Steam link state; by default it is unconfigured and unconnected, with empty strings.
 */
package com.belvalor.shared.data.network

data class SteamStatus(
    val configured: Boolean = false,
    val connected: Boolean = false,
    val personaName: String = "",
    val avatarUrl: String = "",
    val profileUrl: String = ""
)
