/*
 * Describes one community chat in a list: its identity, avatar, member count, last message preview
 * and sender, unread count, pin and mute flags, update time and role. Every property has a
 * default, so an instance can be built with no arguments.
 */
package com.belvalor.shared.data.network

data class CommunityChatGroup(
    val communityId: Long = 0L,
    val name: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val memberCount: Int = 0,
    val lastMessage: String = "",
    val lastMediaKind: String? = null,
    val lastSender: String = "",
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val updatedAt: String = "",
    val role: String = "",
)
