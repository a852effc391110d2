/*
 * Request body naming one chat line to hide, by its source and external message id.
 */
package com.belvalor.shared.data.network

data class HideChatLineRequest(
    val source: String,
    val externalMessageId: String,
)
