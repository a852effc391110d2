/*
 * Names a stream chat message by its source and external message id, both required.
 */
package com.belvalor.shared.data.network

data class PinStreamChatRequest(val source: String, val externalMessageId: String)
