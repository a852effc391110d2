/*
 * Short form of a referenced direct message, where mediaType defaults to null.
 */
package com.belvalor.shared.data.network

data class DirectMessageReference(
    val id: Long = 0,
    val senderId: String = "",
    val displayName: String = "",
    val text: String = "",
    val mediaType: String? = null,
)
