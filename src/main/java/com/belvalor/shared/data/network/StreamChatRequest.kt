/*
 * Chat message text plus optional reply fields, which default to empty strings.
 */
package com.belvalor.shared.data.network

data class StreamChatRequest(
    val text: String,
    val replyToSource: String = "",
    val replyToExternalId: String = "",
    val replyToAuthorUsername: String = "",
    val replyToText: String = "",
)
