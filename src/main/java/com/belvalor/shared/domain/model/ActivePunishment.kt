/*
 * Holds one punishment of a user, with the moderator who issued it and any appeal; every field has
 * a default, so an empty instance can be built.
 */
package com.belvalor.shared.domain.model

data class ActivePunishment(
    val kind: String = "",
    val id: Long = 0,
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val reason: String = "",
    val until: String? = null,
    val createdAt: String = "",
    val moderatorName: String = "",
    val moderatorUsername: String = "",
    val appealText: String? = null,
    val appealStatus: String? = null
)
