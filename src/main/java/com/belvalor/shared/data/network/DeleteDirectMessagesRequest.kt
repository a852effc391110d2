/*
 * Lists message ids to remove and whether removal reaches every participant.
 */
package com.belvalor.shared.data.network

data class DeleteDirectMessagesRequest(
    val messageIds: List<Long>,
    val forEveryone: Boolean
)
