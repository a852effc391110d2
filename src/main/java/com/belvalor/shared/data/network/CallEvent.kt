/*
 * Models the four call events that CallEvents.parse builds from a frame: invites and state changes
 * carry a whole CallInfoDto, while signals and links carry flat fields.
 */
package com.belvalor.shared.data.network

sealed interface CallEvent {
    data class Invite(val call: CallInfoDto) : CallEvent
    data class State(val call: CallInfoDto) : CallEvent
    /**
     * Blank strings and a zero index stand for fields the payload lacked.
     */
    data class Signal(
        val callId: Long,
        val from: String,
        val kind: String,
        val sdp: String = "",
        val candidate: String = "",
        val sdpMid: String = "",
        val sdpMLineIndex: Int = 0,
    ) : CallEvent
    data class Link(
        val callId: Long,
        val userId: String,
        val link: String,
        val muted: Boolean = false,
        val deafened: Boolean = false,
    ) : CallEvent
}
