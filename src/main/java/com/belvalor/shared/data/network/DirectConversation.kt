/*
 * Summary of one direct conversation: its partner, latest message, unread count and flags.
 */
package com.belvalor.shared.data.network

data class DirectConversation(
    val id: Long = 0,
    val partner: DirectChatUser = DirectChatUser(),
    val lastMessage: DirectMessage? = null,
    val unreadCount: Int = 0,
    val updatedAt: String = "",
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val canSend: Boolean? = null,
    val messagePolicy: String = "friends"
)
