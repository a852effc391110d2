/*
 * Holds the state of one active LAN room, with default status and java.
 */
package com.belvalor.desktop.app.servers

data class LanActive(
    val roomId: String,
    val host: Boolean,
    val worldName: String,
    val status: LanStatus = LanStatus(),
    val java: Boolean = false
)
