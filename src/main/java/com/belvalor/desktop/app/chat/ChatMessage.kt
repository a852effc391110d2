package com.belvalor.desktop.app.chat

class ChatMessage(
    val id: Long,
    val senderName: String,
    val text: String,
    val token: MessageToken?,
    val timestamp: Long?,
    var draft: String? = null,
)
