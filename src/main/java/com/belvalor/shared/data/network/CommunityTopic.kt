package com.belvalor.shared.data.network

/**
 * Community forum topic — a named sub-thread within a Community.
 */
data class CommunityTopic(
    val id: Long = 0,
    val name: String = "",
    val icon: String = "",
    val color: String = "",
    val position: Int = 0,
    val readOnly: Boolean = false,
    val slowModeSeconds: Int = 0,
    val unread: Int = 0,
    val lastMessage: String = "",
    val lastAt: String? = null,
)
