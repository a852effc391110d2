/*
 * Sender details for a gift; only the avatar URI and frame id may be null.
 */
package com.belvalor.shared.domain.model

data class UserGiftSender(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String? = null,
)
