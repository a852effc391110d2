/*
 * Describes a quoted message shown in a reply, which may be flagged deleted.
 */
package com.belvalor.desktop.app.chat

data class Quote(
    val id: Long,
    val senderName: String,
    val text: String,
    val mediaType: String?,
    val deleted: Boolean = false,
)
