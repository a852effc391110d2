/*
 * Shows a community channel as a scrolling list of posts, with a reply composer at the top when
 * posting is allowed. ChannelPane keeps the post ids, loading flags and draft in remembered state.
 * loadRecentChannelPosts fills the ids and the shared post feed from the API, and buildPostsList
 * turns that state into list rows. The newest page is reloaded whenever the community id or the
 * new-message count changes. Older pages are fetched only once the first load has finished and the
 * list has scrolled near its end.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.components.ListScrollbar
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Day, month and four-digit year, then hours and minutes on a 24-hour clock.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
fun ChannelPane(
    chat: CommunityChatViewModel,
    main: AppController,
    modifier: Modifier
) {
    val app = main.container
    val api = app.apiClient.api
    val scope = rememberCoroutineScope()
    // Holds only post ids; the post bodies go into main.postFeed, which loadRecentChannelPosts
    // fills before it updates this list.
    val posts = remember { mutableStateOf(emptyList<Long>()) }
    val loading = remember { mutableStateOf(false) }
    // Starts true, so the composer shows before the first page arrives; each loaded page then sets
    // it from page.canPost.
    val canPostReply = remember { mutableStateOf(true) }
    val initialLoaded = remember { mutableStateOf(false) }
    val reply = remember { mutableStateOf("") }
    val replyItems = remember { mutableStateOf(emptyList<File>()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val channelId = chat.communityId
    val messageCount = chat.newMessageCount
    // Keyed on both values, so a changed message count reloads the newest page and replaces the id
    // list rather than appending to it.
    LaunchedEffect(channelId, messageCount) {
        loadRecentChannelPosts(api, chat, main, posts, loading, initialLoaded, app, canPostReply, null)
    }

    // derivedStateOf makes the effect below restart only when this boolean flips, not on every
    // scroll offset change.
    val isNearEnd = remember { derivedStateOf { isNearEnd(listState) } }
    // Loads older posts, starting below the smallest known id, once the list nears its end.
    LaunchedEffect(isNearEnd.value, initialLoaded.value) {
        // The initialLoaded check keeps paging from overlapping the first load, and the empty
        // check avoids passing a null id, which would mean the newest page again.
        if (isNearEnd.value && initialLoaded.value && posts.value.isNotEmpty()) {
            loadRecentChannelPosts(api, chat, main, posts, loading, initialLoaded, app, canPostReply, posts.value.minOrNull())
        }
    }

    Box(modifier = modifier.fillMaxWidth().paneBackground()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            buildPostsList(loading, app, reply, replyItems, scope, api, chat, main, isRefreshing, posts, initialLoaded, canPostReply, this)
        }
        ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
    }
}

// Loads a page of the channel (the newest, or older than [beforeId]) into the post cache and [posts].
internal suspend fun loadRecentChannelPosts(
    api: PickleApi,
    chat: CommunityChatViewModel,
    main: AppController,
    posts: MutableState<List<Long>>,
    loading: MutableState<Boolean>,
    initialLoaded: MutableState<Boolean>,
    app: AppViewModel,
    canPost: MutableState<Boolean>,
    beforeId: Long?,
) {
    loading.value = true
    // runCatching also catches CancellationException, which is why the failure branch rethrows it.
    runCatching { api.communityChannel(chat.communityId, beforeId).requireData() }
        .onSuccess { page ->
            val fresh = page.posts.orEmpty()
            main.postFeed.putPosts(fresh)
            // For example, a first page with ids [9, 8, 7] replaces the list; an older page [7, 6]
            // is appended to give [9, 8, 7, 7, 6], which distinct turns into [9, 8, 7, 6].
            posts.value = if (beforeId == null) fresh.map { it.id } else (posts.value + fresh.map { it.id }).distinct()
            canPost.value = page.canPost
        }
        .onFailure {
            // Rethrowing lets a cancelled load, such as one whose effect was restarted by a new
            // key, end without a toast and without resetting the flags below.
            if (it is CancellationException) throw it
            main.showToast(it.userFacingMessage(app.language))
        }
    // This is set even after a failure, so the empty-state note and paging can still start.
    initialLoaded.value = true
    loading.value = false
}

// The channel's rows: the composer for those who may post, then the posts, or a note that there are none.
private fun buildPostsList(
    loading: MutableState<Boolean>,
    app: AppViewModel,
    draft: MutableState<String>,
    files: MutableState<List<File>>,
    scope: CoroutineScope,
    api: PickleApi,
    chat: CommunityChatViewModel,
    main: AppController,
    refreshing: MutableState<Boolean>,
    posts: MutableState<List<Long>>,
    initialLoaded: MutableState<Boolean>,
    canPost: MutableState<Boolean>,
    list: LazyListScope,
) {
    if (canPost.value) {
        list.item { postsColumn(app, draft, files, scope, api, chat, main, refreshing, posts, loading, initialLoaded, canPost, this) }
    }
    // The initialLoaded guard keeps the empty note hidden while the first fetch is running.
    if (initialLoaded.value && posts.value.isEmpty()) list.item { emptyState(app, this) }
    val rows = PostItemContent(posts.value, main)
    // Ids act as keys, so they must be unique; existing rows keep their state when older pages are
    // appended.
    list.items(posts.value.size, key = { posts.value[it] }) { rows.renderItem(this, it) }
    // The loading bar is added after the posts, so it shows at the bottom while a page loads.
    if (loading.value) list.item { loadingBar() }
}
