/*
 * Three optional flags for a direct chat, each defaulting to null.
 */
package com.belvalor.shared.data.network

data class DirectChatPreferencesRequest(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val markedUnread: Boolean? = null
)
