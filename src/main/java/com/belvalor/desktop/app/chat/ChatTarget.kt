/*
 * Identifies a chat's destination: one user by id, or a community group.
 */
package com.belvalor.desktop.app.chat

sealed interface ChatTarget {
    data class Direct(val userId: String) : ChatTarget
    data class Group(val communityId: Long) : ChatTarget
}
