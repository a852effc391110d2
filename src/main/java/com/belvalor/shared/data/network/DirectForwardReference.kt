/*
 * Describes who a forwarded direct message came from, as DirectMessage.forwardedFrom.
 */
package com.belvalor.shared.data.network

/**
 * Only senderId and avatarUri may be null; other text fields default empty.
 */
data class DirectForwardReference(
    val senderId: String? = null,
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "",
)
