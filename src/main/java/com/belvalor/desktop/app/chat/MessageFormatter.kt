/*
 * Merges chat lines by id and supplies comparators for chat-list items, profiles and chat lines.
 * The list comparators chain: each wraps an earlier comparator and applies its own rule only when
 * the wrapped one reports a tie. This lets pinned status, a matching partner and recent activity
 * be stacked into one ordering.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.shared.domain.model.UserProfile
import java.time.Instant

internal object MessageFormatter {
    /** Updates an existing message (matched by id) or appends it if new. */
    fun upsertMessage(existing: List<ChatLine>, incoming: ChatLine): List<ChatLine> {
        val index = existing.indexOfFirst { it.id == incoming.id }
        // A hit copies the list and swaps the entry in place, so the entry keeps its position. A
        // miss appends the line at the end. If ids are duplicated, only the first match is
        // replaced.
        return if (index >= 0) existing.toMutableList().also { it[index] = incoming } else existing + incoming
    }

    /** Most recent activity first; items without any activity count as the epoch. */
    private class TimestampComparator(
        private val comparator: Comparator<ChatListItem>,
    ) : Comparator<ChatListItem> {
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            val delta = comparator.compare(o1, o2)
            if (delta != 0) return delta
            val first = o1.activityTime ?: Instant.EPOCH
            val second = o2.activityTime ?: Instant.EPOCH
            // The arguments are reversed to give descending order: an item active at 10:00 sorts
            // before one active at 09:00, and an item with no time sorts after any item with a
            // time after the epoch.
            return second.compareTo(first)
        }
    }

    /** Pinned items first. */
    private class FlagComparator : Comparator<ChatListItem> {
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            // Booleans compare false before true, so swapping the arguments puts pinned items
            // first.
            return o2.pinned.compareTo(o1.pinned)
        }
    }

    /** Direct chats with the given partner first. */
    private class MatchingKeyComparator(
        private val comparator: Comparator<ChatListItem>,
        private val key: String,
    ) : Comparator<ChatListItem> {
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            val delta = comparator.compare(o1, o2)
            if (delta != 0) return delta
            val first = o1 is ChatListItem.Direct && o1.partnerId == key
            val second = o2 is ChatListItem.Direct && o2.partnerId == key
            // The same reversal puts a direct chat with the key partner ahead of the rest; items
            // that are not direct chats never match.
            return second.compareTo(first)
        }
    }

    /** Compares profiles by display name, falling back to the username when it is blank. */
    private class DisplayNameComparator(
        private val comparator: Comparator<String>,
    ) : Comparator<UserProfile> {
        override fun compare(o1: UserProfile, o2: UserProfile): Int =
            comparator.compare(
                o1.displayName.ifBlank { o1.username },
                o2.displayName.ifBlank { o2.username },
            )
    }

    private class MessageIdComparator : Comparator<ChatLine> {
        override fun compare(o1: ChatLine, o2: ChatLine): Int =
            o1.id.compareTo(o2.id)
    }

    private class SequenceIdComparator : Comparator<ChatLine> {
        override fun compare(o1: ChatLine, o2: ChatLine): Int =
            o1.id.compareTo(o2.id)
    }
}
