/*
 * Carries the id of the last read message, defaulting to zero.
 */
package com.belvalor.shared.data.network

data class DirectReadResponse(
    val lastReadMessageId: Long = 0L
)
