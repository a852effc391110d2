/*
 * Holds a client id, message ids, and an optional community id and comment, which both default to
 * null.
 */
package com.belvalor.shared.data.network

data class ForwardDirectMessageRequest(
    val clientId: String,
    val messageIds: List<Long>,
    val sourceCommunityId: Long? = null,
    val comment: String? = null,
)
