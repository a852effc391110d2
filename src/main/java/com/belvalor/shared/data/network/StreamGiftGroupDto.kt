/*
 * Summarizes gifts from one sender: who sent them, how many, and when last.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.StreamGiftItem

/**
 * Only the avatar URI and the gift may be null.
 */
data class StreamGiftGroupDto(
    val senderUserId: String = "",
    val senderDisplayName: String = "",
    val senderUsername: String = "",
    val senderAvatarId: String = "",
    val senderAvatarUri: String? = null,
    val count: Int = 0,
    val lastAt: String = "",
    val gift: StreamGiftItem? = null
)
