/*
 * Request body that carries one reaction string for a direct message.
 */
package com.belvalor.shared.data.network

data class DirectMessageReactionRequest(
    val reaction: String,
)
