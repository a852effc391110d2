/*
 * Wraps a nullable list of direct messages, which is null unless one is given.
 */
package com.belvalor.shared.data.network

data class ForwardedDirectMessages(
    val messages: List<DirectMessage>? = null,
)
