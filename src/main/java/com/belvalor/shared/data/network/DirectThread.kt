/*
 * Holds one direct conversation with its partner, messages, a more-messages flag, send settings
 * and pinned messages.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class DirectThread(
    val partner: DirectChatUser = DirectChatUser(),
    val messages: List<DirectMessage> = emptyList(),
    val hasMore: Boolean = false,
    val canSend: Boolean? = null,
    val messagePolicy: String = "friends",
    @SerializedName("pinned")
    val rawPinned: List<DirectMessage>? = null
) {
    /**
     * Reads as an empty list when pinned is missing or null.
     */
    val pinned: List<DirectMessage>
        get() = rawPinned ?: emptyList()
}
