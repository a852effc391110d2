/*
 * immutable status snapshot whose defaults mean not connected, no world found, no guests and zero
 * packet counts.
 */
package com.belvalor.desktop.app.servers

data class LanStatus(
    val connected: Boolean = false,
    val worldFound: Boolean = false,
    val guests: Int = 0,
    val worldName: String = "",
    val version: String = "",
    val port: Int = 19132,
    val packetsUp: Long = 0,
    val packetsDown: Long = 0,
)
