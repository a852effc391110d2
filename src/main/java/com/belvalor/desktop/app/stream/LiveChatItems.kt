/*
 * Pure helpers that build new chat lists instead of changing their input, capping adds and merges
 * at the newest 300 items and matching items by stableId.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStreamChatItem
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.isLine
import com.belvalor.shared.domain.model.withSafeFields

object LiveChatItems {
    fun addChatItem(list: List<LiveStreamChatItem>, item: LiveStreamChatItem): List<LiveStreamChatItem> {
        // A stableId already in the list returns the input unchanged, so adding the same item
        // twice has no effect.
        if (list.any { existing -> existing.stableId == item.stableId }) return list
        val next = list + item
        // Trimming keeps the newest items: 300 items plus one gives 301, and takeLast drops the
        // oldest.
        return if (next.size > 300) next.takeLast(300) else next
    }

    fun mergeMessages(messages: List<LiveStreamChatMessage>, items: List<LiveStreamChatItem>): List<LiveStreamChatItem> {
        val window = messages.map { message -> LiveStreamMessageItem(message.withSafeFields()) }
        val ids = window.mapTo(HashSet()) { it.stableId }
        // Window messages replace items with the same stableId and come first, so on overflow
        // takeLast drops the oldest window messages before any appended items.
        return (window + items.filterNot { it.stableId in ids }).takeLast(300)
    }

    fun removeByAuthor(list: List<LiveStreamChatItem>, authorUserId: String): List<LiveStreamChatItem> =
        list.filterNot { item -> item is LiveStreamMessageItem && item.message.authorUserId == authorUserId }

    fun removeMatchingLines(
        list: List<LiveStreamChatItem>,
        source: String,
        externalMessageId: String,
    ): List<LiveStreamChatItem> =
        list.filterNot { item -> item is LiveStreamMessageItem && item.message.isLine(source, externalMessageId) }

    fun setPinnedState(
        list: List<LiveStreamChatItem>,
        source: String,
        externalMessageId: String,
    ): List<LiveStreamChatItem> = list.map { item ->
        if (item !is LiveStreamMessageItem) return@map item
        val msg = item.message
        // A blank id unpins every message; otherwise only messages matching both source and id end
        // up pinned.
        val pinned = externalMessageId.isNotBlank() && msg.source == source && msg.externalMessageId == externalMessageId
        // Items already in the right state are returned as the same instance.
        if (msg.isPinned == pinned) return@map item
        LiveStreamMessageItem(msg.copy(isPinned = pinned))
    }
}
