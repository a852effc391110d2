/*
 * Holds one post as an immutable value: author identity and look, text and media, like and view
 * counts, viewer and comment previews, an optional poll, pin and freeze flags, and optional
 * community details.
 */
package com.belvalor.shared.domain.model

/**
 * Only the first eight parameters must be given, and the rest fall back to defaults. Because this
 * is a data class, equality checks every field, so copy(likes = likes + 1) gives a value unequal
 * to the original.
 */
data class Post(
    val id: Long,
    val authorUserId: String,
    val authorDisplayName: String,
    val authorUsername: String,
    val authorAvatarId: String,
    val authorAvatarUri: String?,
    val text: String,
    val mediaUri: String?,
    val thumbnailUri: String? = null,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val views: Int = 0,
    val viewerPreview: List<PostViewer> = emptyList(),
    val comments: List<PostComment> = emptyList(),
    val createdAt: String? = null,
    val authorAvatarFrameId: String = "pickle_neon",
    val authorRole: String = "user",
    val authorBadge: String? = null,
    val pinned: Boolean = false,
    val poll: PostPoll? = null,
    val media: List<PostMedia> = emptyList(),
    val authorFrozen: Boolean = false,
    val freezeExempt: Boolean = false,
    val communityId: Long? = null,
    val communityName: String = "",
    val communityUsername: String = "",
    val communityAvatarUri: String? = null
)
