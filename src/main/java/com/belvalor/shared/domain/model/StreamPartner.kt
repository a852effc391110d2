/*
 * Ties a stream to a costreamId, flags whether it is the host, and carries optional playback, RTMP
 * and author fields.
 */
package com.belvalor.shared.domain.model

data class StreamPartner(
    val costreamId: Long = 0L,
    val isHost: Boolean = false,
    val streamId: Long = 0L,
    val playbackUrl: String? = null,
    val rtmpUrl: String? = null,
    val authorUserId: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
    val authorAvatarId: String? = null,
    val authorAvatarUri: String? = null,
    val orientation: String? = null
)
