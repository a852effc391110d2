/*
 * Checks that MessageFormatter.buildChatList merges direct chats, community groups and friends
 * into one list of keyed rows, in a fixed order.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.CommunityChatGroup
import com.belvalor.shared.data.network.DirectChatUser
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.domain.model.UserProfile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessageFormatterTest {

    @Test
    fun `the chat list puts pinned chats first, then the most recent, then friends by name`() {
        val old = DirectConversation(id = 1, partner = DirectChatUser(userId = "a"), updatedAt = "2026-01-01T10:00:00Z")
        // This chat is pinned and has the oldest update of all, so it leads the list only because
        // pinning outranks recency.
        val pinnedOld = DirectConversation(
            id = 2, partner = DirectChatUser(userId = "b"), updatedAt = "2025-06-01T10:00:00Z", pinned = true,
        )
        // The group's update is newer than the unpinned chat's, so it comes before that chat.
        val group = CommunityChatGroup(communityId = 7, name = "Club", updatedAt = "2026-02-01T10:00:00Z")
        val friends = listOf(profile("z", displayName = "Bob"), profile("y", displayName = "", username = "zack"))

        // Friends follow all chats. "Bob" sorts before "zack", so friend z comes before friend y.
        val keys = MessageFormatter.buildChatList(listOf(old, pinnedOld), friends, listOf(group), null).map { it.key }

        // A friend without a display name sorts by the username shown in its place.
        assertEquals(listOf("chat:b", "community:7", "chat:a", "friend:z", "friend:y"), keys)
    }

    /**
     * Every field that the ordering does not read is given an empty or zero value.
     */
    private fun profile(userId: String, displayName: String, username: String = userId) = UserProfile(
        userId = userId, displayName = displayName, email = "", username = username, avatarId = "", coverId = "",
        posts = 0, followers = 0, following = 0, likes = 0,
    )
}
