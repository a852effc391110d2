package com.belvalor.shared.data.network

/**
 * Only the text and client id are required; media, reply and topic default to none.
 */
data class SendCommunityMessageRequest(
    val clientId: String,
    val body: String,
    // Uploaded media attached to the message; null = none.
    val mediaId: String? = null,
    val mediaKind: String = "",
    val replyToId: Long? = null,
    // Topic channel to post into; null = no specific topic.
    val topicId: Long? = null
)
