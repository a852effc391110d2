/*
 * Holds one comment on a post as an immutable value: its author's identity and look, text,
 * reaction counts with the viewer's own reactions, reply target and pin state.
 */
package com.belvalor.shared.domain.model

/**
 * Callers must supply the id, text and author identity fields; replyToCommentId defaults to null,
 * with empty reply names.
 */
data class PostComment(
    val id: Long,
    val authorUserId: String,
    val authorDisplayName: String,
    val authorUsername: String,
    val authorAvatarId: String,
    val authorAvatarUri: String?,
    val authorRole: String = "",
    val authorBadge: String? = null,
    val text: String,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val likedByMe: Boolean = false,
    val dislikedByMe: Boolean = false,
    val replyToCommentId: Long? = null,
    val replyToDisplayName: String = "",
    val replyToUsername: String = "",
    val authorAvatarFrameId: String = "pickle_neon",
    val authorTitle: String? = null,
    val createdAt: String? = null,
    val pinned: Boolean = false,
    /** Optional media attachment for this comment (URI string). */
    val mediaUri: String? = null,
)
