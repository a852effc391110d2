/*
 * Pairs a status string, which defaults to "none", with an optional request id.
 */
package com.belvalor.shared.domain.model

data class FriendState(
    val status: String = "none",
    val requestId: Long? = null,
)
