/*
 * Wraps a single muted flag, the only field of this request.
 */
package com.belvalor.shared.data.network

data class VoiceMuteRequest(
    val muted: Boolean
)
