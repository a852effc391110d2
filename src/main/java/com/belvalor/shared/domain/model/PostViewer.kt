/*
 * Carries a user's id, names and avatar details; only the three avatar fields have defaults.
 */
package com.belvalor.shared.domain.model

data class PostViewer(
    val userId: String,
    val displayName: String,
    val username: String,
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String? = null,
)
