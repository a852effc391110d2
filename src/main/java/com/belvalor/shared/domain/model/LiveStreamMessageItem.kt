/*
 * Wraps one chat message as a chat-list item whose id is built once from its source and message
 * id.
 */
package com.belvalor.shared.domain.model

data class LiveStreamMessageItem(val message: LiveStreamChatMessage) : LiveStreamChatItem {
    override val stableId: String = buildString {
        append("message:")
        append(message.source)
        append(':')
        // A blank external id falls back to the message's own id, as isLine does.
        append(message.externalMessageId.ifBlank { message.id.toString() })
    }
}
