/*
 * Wraps a single device string, the only field of this request.
 */
package com.belvalor.shared.data.network

data class VoiceJoinRequest(
    val device: String
)
