/*
 * Holds one chat message's identifiers, text, optional attachment, reply target and editable
 * draft.
 */
package com.belvalor.desktop.app.chat

class ChatMessage(
    val id: Long,
    val clientId: String,
    val text: String,
    val token: Attachment?,
    val replyId: Long?,
    var draft: String? = null,
)
