/*
 * Chat item for a system notice, with a caller-supplied stable id.
 */
package com.belvalor.shared.domain.model

data class LiveStreamSystemItem(
    override val stableId: String,
    val text: String,
    val createdAt: String,
) : LiveStreamChatItem
