package com.belvalor.shared.data.network

/** Журнал звонков: запись с собеседником и направлением звонка. */
data class CallHistoryItem(
    val id: Long = 0,
    val outgoing: Boolean = false,
    val status: String = "",
    val durationSec: Int = 0,
    val at: String = "",
    val peerId: String = "",
    val peerName: String = "",
    val peerUsername: String = "",
    val peerAvatarUri: String? = null,
    val peerAvatarId: String = "",
    val peerAvatarFrameId: String = "",
) {
    // Любой статус, кроме "ended", считается неудачным звонком.
    val failed: Boolean get() = status != "ended"
}
