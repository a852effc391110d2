/*
 * Call signal body whose optional SDP and candidate fields default to null.
 */
package com.belvalor.shared.data.network

data class CallSignalRequest(
    val kind: String,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0,
)
