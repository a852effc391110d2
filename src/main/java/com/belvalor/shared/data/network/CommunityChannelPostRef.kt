/*
 * Holds a channel post's id, text, optional media URI and poll question, each with a default.
 */
package com.belvalor.shared.data.network

data class CommunityChannelPostRef(
    val id: Long = 0L,
    val text: String = "",
    val mediaUri: String? = null,
    val pollQuestion: String = "",
)
