package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.ChatMediaItem
import com.belvalor.shared.data.network.ChatMediaPage

/** Loads one more page of chat media and appends it to the list; a failed load changes nothing. */
internal class ChatMediaPageLoader(
    private val fetch: suspend (query: String, cursor: Long?) -> ChatMediaPage,
    private val cursor: Long?,
    private val query: MutableState<String>,
    private val items: MutableState<List<ChatMediaItem>>,
    private val hasMore: MutableState<Boolean>,
) : SuspendingCommand {
    /**
     * Runs at most one fetch per call; the cursor is fixed at construction, so each new page needs
     * a new loader.
     */
    override suspend fun runSuspend() {
        // Any exception from fetch, including cancellation, yields no page and leaves items and
        // hasMore untouched.
        val page = runCatching { fetch(query.value, cursor) }.getOrNull() ?: return
        /** Drop duplicate messages across pages, keeping the first occurrence. */
        val seen = HashSet<Long>()
        // Concatenating before filtering means an item repeated on the new page is dropped, e.g.
        // existing ids [1,2] plus page [2,3] gives [1,2,3].
        items.value = (items.value + page.items).filter { seen.add(it.messageId) }
        hasMore.value = page.hasMore
    }
}
