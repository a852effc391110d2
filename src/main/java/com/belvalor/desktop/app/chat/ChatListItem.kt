/*
 * Wraps direct conversations, community groups and friend profiles under one interface with a key,
 * pin flag and last-activity time. Each variant prefixes its key differently, so a partner id and
 * a community id with equal text still give distinct keys.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.CommunityChatGroup
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.domain.model.UserProfile
import java.time.Instant

sealed interface ChatListItem {
    val key: String
    val isPinned: Boolean
    val lastActivity: Instant?

    data class Direct(val value: DirectConversation) : ChatListItem {
        val partnerId: String get() = value.partner.userId
        override val key: String
            get() = "chat:$partnerId"
        override val isPinned: Boolean get() = value.pinned
        // Prefers the last message's createdAt and falls back to the conversation's updatedAt when
        // there is no last message.
        override val lastActivity: Instant?
            get() = MessageFormatter.parseInstant(value.lastMessage?.createdAt ?: value.updatedAt)
    }

    data class Group(val value: CommunityChatGroup) : ChatListItem {
        override val key: String
            get() = "community:${value.communityId}"
        override val isPinned: Boolean get() = value.pinned
        override val lastActivity: Instant? get() = MessageFormatter.parseInstant(value.updatedAt)
    }

    data class Friend(val value: UserProfile) : ChatListItem {
        override val key: String
            get() = "friend:${value.userId}"
        /**
         * Friend entries are never pinned and report no activity time.
         */
        override val isPinned: Boolean get() = false
        override val lastActivity: Instant? get() = null
    }

}
