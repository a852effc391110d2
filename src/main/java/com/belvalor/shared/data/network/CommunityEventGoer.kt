/*
 * Describes one event attendee; every field defaults to blank except avatarUri, which defaults to
 * null.
 */
package com.belvalor.shared.data.network

data class CommunityEventGoer(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "",
)
