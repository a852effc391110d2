/*
 * Request body naming a user by id, with an optional reason that defaults to empty.
 */
package com.belvalor.shared.data.network

data class StreamUserActionRequest(
    val userId: String,
    val reason: String = "",
)
