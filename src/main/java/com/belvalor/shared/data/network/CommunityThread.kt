package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/**
 * Defaults let Gson fill absent fields; missing flags read as not allowed, except isMember, which
 * defaults to true. Gson can bypass these defaults without a no-arg constructor, so rawPermissions
 * stays nullable and permissions maps null to empty.
 */
data class CommunityThread(
    val community: Community = Community(),
    val messages: List<CommunityMessage> = emptyList(),
    val pinned: List<CommunityMessage> = emptyList(),
    val hasMore: Boolean = false,
    val canSendText: Boolean = false,
    /** Per-content send flags of the requesting member: photos, videos, GIFs and voice. */
    val canSendPhotos: Boolean = false,
    val canSendVideos: Boolean = false,
    val canSendGifs: Boolean = false,
    val canSendVoice: Boolean = false,
    val canPin: Boolean = false,
    val isAdmin: Boolean = false,
    val isOwner: Boolean = false,
    val isMember: Boolean = true,
    val mutedUntil: String? = null,
    @SerializedName("permissions") val rawPermissions: List<String>? = null,
    val topic: CommunityTopic? = null,
    val slowModeSeconds: Int = 0,
    val slowModeWaitSeconds: Int = 0,
) {
    /** Empty when the server doesn't send any permissions. */
    val permissions: List<String> get() = rawPermissions ?: emptyList()
}
