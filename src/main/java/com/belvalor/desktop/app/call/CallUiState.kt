/*
 * Holds the call screen's state as one immutable value: three optional call records, the peer's
 * display fields and an expanded flag.
 */
package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.CallInfoDto

/**
 * Every field has a default, so CallUiState() starts with all three calls null, empty peer strings
 * and expanded true.
 */
data class CallUiState(
    val incoming: CallInfoDto? = null,
    val outgoing: CallInfoDto? = null,
    val active: CallInfoDto? = null,
    val peerName: String = "",
    val peerAvatar: String? = null,
    val peerAvatarId: String = "",
    val peerFrameId: String = "",
    val expanded: Boolean = true,
)
