/*
 * Request body listing message ids, plus whether deletion applies for everyone.
 */
package com.belvalor.shared.data.network

data class DeleteCommunityMessagesRequest(
    val messageIds: List<Long>,
    val forEveryone: Boolean
)
