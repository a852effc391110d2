package com.belvalor.desktop.net

import com.belvalor.shared.data.network.CommunityMessage
import com.belvalor.shared.data.network.DirectMessage

/**
 * Events decoded from server frames by EventParser. Fields carry parsed values as they arrived,
 * with defaults filled in where a field was optional.
 */
sealed interface NetEvent {
    data class DirectNew(val message: DirectMessage) : NetEvent
    data class DirectUpdated(val message: DirectMessage) : NetEvent
    /**
     * messageIds drops entries that were not numbers, and is empty when the array was absent.
     */
    data class DirectDeleted(val conversationId: Long, val messageIds: List<Long>) : NetEvent
    /**
     * readerId is empty when the frame omitted it.
     */
    data class DirectRead(val conversationId: Long, val readerId: String, val lastReadMessageId: Long) : NetEvent
    /** The conversation with [userId] was cleared. */
    data class DirectCleared(val userId: String, val kept: Boolean) : NetEvent
    /** Block list changed for [userId]. */
    data class BlockChanged(val userId: String) : NetEvent
    /**
     * userId may be empty. A missing typing flag becomes false.
     */
    data class Typing(val userId: String, val typing: Boolean) : NetEvent
    data class CommunityNew(val communityId: Long, val message: CommunityMessage) : NetEvent
    /** A join request or refresh arrived for the community. */
    data class CommunityRefresh(val communityId: Long) : NetEvent
    /** Community channels changed. */
    data class CommunityChannel(val communityId: Long) : NetEvent
    /** Community events changed. */
    data class CommunityEvents(val communityId: Long) : NetEvent
    /**
     * Sent for a "ready" frame, which has no payload.
     */
    data object Connected : NetEvent
}
