/*
 * Three per-chat flags (pinned, muted and marked unread), each false by default.
 */
package com.belvalor.shared.data.network

data class DirectChatPreferences(
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val markedUnread: Boolean = false
)
