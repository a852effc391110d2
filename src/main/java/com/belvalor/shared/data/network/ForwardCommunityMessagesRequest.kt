/*
 * Carries a client id and message ids, with optional source community, topic and comment that are
 * null by default.
 */
package com.belvalor.shared.data.network

data class ForwardCommunityMessagesRequest(
    val clientId: String,
    val messageIds: List<Long>,
    val sourceCommunityId: Long? = null,
    val topicId: Long? = null,
    val comment: String? = null,
)
