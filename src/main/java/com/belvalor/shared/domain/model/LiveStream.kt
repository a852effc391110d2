/*
 * Holds one live stream as an immutable value: author identity, stream settings, counters,
 * playback and ingest endpoints, and scheduling and co-stream data. Most fields have defaults.
 * Only id, the four author text fields, title, description, status, playbackUrl, watchUrl and
 * startedAt must be passed, and nullable fields stay null when absent.
 */
package com.belvalor.shared.domain.model

/**
 * Every property is a val, so an updated stream, such as a higher viewerCount, is built with copy,
 * and equality compares every constructor field.
 */
data class LiveStream(
    val id: Long,
    val authorUserId: String,
    val authorDisplayName: String,
    val authorUsername: String,
    val authorAvatarId: String,
    val authorAvatarUri: String? = null,
    val title: String,
    val description: String,
    val category: String = "",
    val sourceType: String = "external",
    val coverMode: String = "auto",
    val quality: String = "auto",
    val microphoneEnabled: Boolean = false,
    val visibility: String = "public",
    val orientation: String = "landscape",
    val ingestStatus: String = "waiting",
    val coverMediaId: String = "",
    val coverUri: String? = null,
    val status: String,
    val viewerCount: Long = 0,
    val reactionCount: Long = 0,
    val chatCount: Long = 0,
    val coinsEarned: Long = 0,
    val giftsReceived: Long = 0,
    val myReaction: String = "",
    val isFollowingAuthor: Boolean = false,
    val playbackUrl: String,
    val watchUrl: String,
    val startedAt: String,
    val endedAt: String? = null,
    val streamKey: String? = null,
    val rtmpServerUrl: String? = null,
    val rtmpUrl: String? = null,
    val youtube: YouTubeStreamSession? = null,
    val youtubeError: String? = null,
    val platforms: List<StreamPlatformLink> = emptyList(),
    val isPaused: Boolean = false,
    val pausedAt: String? = null,
    val chatSlowSeconds: Int = 0,
    val chatFollowersOnly: Boolean = false,
    val streamFrameId: String? = null,
    val streamFrameUrl: String? = null,
    val scheduledAt: String? = null,
    val reminderCount: Long = 0,
    val reminded: Boolean = false,
    val costreamAllowed: Boolean = false,
    val partner: StreamPartner? = null,
) {
    // Reads status on each access with an exact, case-sensitive match, so "Scheduled" gives false.
    // Being declared in the body, it is left out of equals and copy.
    val isScheduled: Boolean get() = status == "scheduled"
}
