/*
 * Carries message text and client id; media and reply target default to null.
 */
package com.belvalor.shared.data.network

data class SendDirectMessageRequest(
    val text: String,
    val clientId: String,
    val mediaId: String? = null,
    val replyToMessageId: Long? = null,
)
