/*
 * Request body for creating a comment; the reply target and media id default to null when omitted.
 */
package com.belvalor.shared.data.network

data class CreateCommentRequest(
    val text: String,
    val replyToCommentId: Long? = null,
    val mediaId: String? = null
)
