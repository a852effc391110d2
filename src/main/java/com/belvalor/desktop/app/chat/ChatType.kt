/*
 * Lists the three kinds a chat can be: Chat, Channel or Events.
 */
package com.belvalor.desktop.app.chat

enum class ChatType {
    Chat,
    Channel,
    Events,
}
