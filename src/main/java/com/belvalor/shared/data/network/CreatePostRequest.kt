/*
 * Carries a new post's text with optional media ids, poll and community id; mediaId has no
 * default, so callers must always pass it, even as null.
 */
package com.belvalor.shared.data.network

data class CreatePostRequest(
    val text: String,
    val mediaId: String?,
    val mediaIds: List<String>? = null,
    val poll: CreatePollRequest? = null,
    val communityId: Long? = null
)
