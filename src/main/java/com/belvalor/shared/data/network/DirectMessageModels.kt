/*
 * Fills gaps in direct-message payloads: null lists and strings become empty values, and a null or
 * blank message policy falls back to FRIENDS.
 */
package com.belvalor.shared.data.network

fun DirectMessage.withSafeCollections(): DirectMessage = copy(
    reactions = reactions ?: emptyList(),
    myReaction = myReaction ?: "",
)

/**
 * Each message in the thread is also passed through withSafeCollections.
 */
fun DirectThread.withSafeMessages(): DirectThread = copy(
    messages = (messages ?: emptyList()).map { it.withSafeCollections() },
    messagePolicy = messagePolicy.orEmpty().ifBlank { DirectMessagePolicy.FRIENDS },
)

fun DirectConversation.withSafeLastMessage(): DirectConversation = copy(
    lastMessage = lastMessage?.withSafeCollections(),
    messagePolicy = messagePolicy.orEmpty().ifBlank { DirectMessagePolicy.FRIENDS },
)
