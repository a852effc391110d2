/*
 * Request body holding one reason string, which is empty unless given.
 */
package com.belvalor.shared.data.network

data class DeleteChatByUserRequest(
    val reason: String = ""
)
