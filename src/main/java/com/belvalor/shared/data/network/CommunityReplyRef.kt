/*
 * Carries a reply reference's id, sender name, body, media type and deleted flag, each with a
 * default value.
 */
package com.belvalor.shared.data.network

data class CommunityReplyRef(
    val id: Long = 0L,
    val senderName: String = "",
    val body: String = "",
    val mediaType: String = "",
    val deleted: Boolean = false
)
