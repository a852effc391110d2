/*
 * Renders two community panes, a channel feed of posts and a list of events, each inside PaneList
 * with its own remembered Compose state. ChannelPane loads the first page once through
 * loadChannelPosts. That function puts full posts into controller.postCache and keeps only their
 * ids for the rows, and the server's canPost flag decides whether the composer appears. EventsPane
 * fetches upcoming and past events in one call through a refresh lambda. The same lambda runs
 * again after a delete or a newly created event, and the server's canManage flag shows the add and
 * delete controls.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.theme.AppColors

/**
 * Shared formatter for event start times, applied after the instant is moved into the system time
 * zone.
 */
private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
fun ChannelPane(chat: CommunityChatViewModel, controller: AppController, modifier: Modifier) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val api = chat.api

    // Only post ids live here, in display order; the post bodies are stored in
    // controller.postCache by loadChannelPosts and rows get just the id.
    val postIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val canPost = remember { mutableStateOf(false) }
    // Starts true so the empty-state text stays hidden until the first load finishes;
    // loadChannelPosts clears it after success or failure.
    val loading = remember { mutableStateOf(true) }
    val hasMore = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val attachments = remember { mutableStateOf<List<File>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the pane enters composition; passing null as before
    // makes the result replace the list rather than extend it.
    LaunchedEffect(Unit) {
        loadChannelPosts(api, chat, controller, postIds, canPost, hasMore, app, loading, null)
    }

    PaneList(loading, modifier) {
        if (canPost.value) {
            item(key = "compose") {
                ChannelPostComposer(
                    app, text, attachments, scope, api, chat, controller,
                    sending, postIds, canPost, hasMore, loading
                )
            }
        }
        // Requires loading to be false, otherwise the empty message would flash before the first
        // page arrives.
        if (postIds.value.isEmpty() && !loading.value) {
            item(key = "empty") {
                AppText(
                    app.pickByLanguage("Постов пока нет", "No posts yet", "Noch keine Beiträge"),
                    color = AppColors.brandTeal
                )
            }
        }
        // Ids are the lazy-list keys, so they must be unique; the distinct applied when appending
        // pages keeps keys from repeating across pages.
        items(postIds.value, key = { it }) { id ->
            ChannelPostRow(id, controller)
        }
    }
}

// Loads a page of channel posts. Without `before` the list is replaced, otherwise older posts are appended.
private suspend fun loadChannelPosts(
    api: PickleApi,
    chat: CommunityChatViewModel,
    controller: AppController,
    postIds: MutableState<List<Long>>,
    canPost: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    app: AppViewModel,
    loading: MutableState<Boolean>,
    before: Long?
) {
    // runCatching turns both a network exception and a requireData failure into the failure
    // branch, where a toast in the app language is shown and the current ids are left untouched.
    runCatching { api.communityChannel(chat.communityId, before).requireData() }
        .onSuccess { page ->
            val posts = (page.posts ?: emptyList()).map { MediaUrlResolver.resolvePostMedia(it) }
            controller.postCache.store(posts)
            val ids = posts.map { it.id }
            // On append, older ids go after the current ones and repeats are dropped; for example
            // [5, 4, 3] plus a page [3, 2] gives [5, 4, 3, 2].
            postIds.value = if (before == null) ids else (postIds.value + ids).distinct()
            canPost.value = page.canPost
            // Any non-empty page counts as "more may exist", so the end of the feed is only known
            // after a request returns zero posts.
            hasMore.value = posts.isNotEmpty()
        }
        .onFailure { e ->
            controller.showToast(e.userFacingMessage(app.language))
        }
    // Runs after either branch, so the spinner stops even when the request failed.
    loading.value = false
}

@Composable
fun EventsPane(chat: CommunityChatViewModel, controller: AppController, modifier: Modifier) {
    val app = controller.container
    val scope = rememberCoroutineScope()
    val api = chat.api

    val upcoming = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val past = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val showComposer = remember { mutableStateOf(false) }
    val canManage = remember { mutableStateOf(false) }

    // Each call replaces both lists and canManage together from one response; loading is cleared
    // in finally but never set back to true, so later refreshes show no spinner.
    val refresh: () -> Unit = {
        scope.launch {
            try {
                val page = api.communityEvents(chat.communityId).requireData()
                upcoming.value = page.upcoming
                past.value = page.past
                canManage.value = page.canManage
            } catch (e: Throwable) {
                controller.showToast(e.userFacingMessage(app.language))
            } finally {
                loading.value = false
            }
        }
    }
    LaunchedEffect(Unit) { refresh() }

    PaneList(loading, modifier) {
            if (canManage.value) {
                item(key = "add") {
                    AppButton(
                        app.pickByLanguage("Новое событие", "New event", "Neues Event"),
                        onClick = { showComposer.value = true },
                        height = 36.dp,
                        fillWidth = true
                    )
                }
            }
            // The empty message needs both lists empty, because past events alone still fill the
            // pane.
            if (upcoming.value.isEmpty() && past.value.isEmpty() && !loading.value) {
                item(key = "empty") {
                    AppText(
                        app.pickByLanguage("Событий пока нет", "No events yet", "Noch keine Events"),
                        color = AppColors.brandTeal
                    )
                }
            }
            // In the delete action the result of deleteCommunityEvent is not checked; refresh runs
            // afterwards either way, so the rows reflect what the server returns.
            items(upcoming.value, key = { it.id }) { ev ->
                    CommunityEventRow(
                        event = ev,
                        app = app,
                        canManage = canManage.value,
                        onOpen = { controller.openUrl(ev.url) },
                        onDelete = { scope.launch { runCatching { api.deleteCommunityEvent(chat.communityId, ev.id) }; refresh() } }
                    )
                }
            if (past.value.isNotEmpty()) {
                item(key = "past") {
                    SectionTitle(app.pickByLanguage("Прошедшие", "Past", "Vergangen"))
                }
            }
            // Past keys get a "past" prefix so they cannot clash with upcoming keys that share an
            // id in the same lazy list; past rows always get canManage false, so they show no
            // delete pill.
            items(past.value, key = { "past${it.id}" }) { ev ->
                CommunityEventRow(ev, app, false, onOpen = { controller.openUrl(ev.url) }, onDelete = {})
            }
    }
    // The composer is drawn outside the list; a successful creation closes it and reloads both
    // event lists.
    if (showComposer.value) {
        CommunityEventComposer(
            controller = controller,
            onClose = { showComposer.value = false },
            onCreated = { showComposer.value = false; refresh() }
        )
    }
}

/**
 * Draws one event as a rounded card that opens the event URL on click, showing its title, a
 * localized start time, an optional description and, for managers, a delete pill.
 */
@Composable
private fun CommunityEventRow(
    event: CommunityEvent,
    app: AppViewModel,
    canManage: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color = AppColors.brandNavy, shape = RoundedCornerShape(16.dp))
            .border(1.dp, AppColors.brandBlue, RoundedCornerShape(16.dp))
            .padding(12.dp)
            .clickable(onClick = onOpen),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        AppText(event.title, color = AppColors.paleMint)
        // The start date is turned into ISO form by replacing the space with T and appending Z
        // when it is missing, so it is read as UTC and then shown in the machine's local time.
        if (event.startDate.isNotBlank()) {
            AppText(
                java.time.Instant.parse(
                    event.startDate.replace(" ", "T").let { if (it.endsWith("Z")) it else "${it}Z" }
                ).atZone(java.time.ZoneId.systemDefault())
                    .format(dateTimeFormatter),
                color = AppColors.whiteOverlay15
            )
        }
        val description = event.description
        // Null and blank descriptions are both skipped, so no empty line is drawn.
        if (!description.isNullOrBlank()) {
            AppText(
                description,
                color = AppColors.successGreen
            )
        }
        // Only upcoming rows can pass true here, because EventsPane hard-codes false for past
        // events.
        if (canManage) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallActionPill(
                    app.pickByLanguage("Удалить", "Delete", "Löschen"),
                    onDelete
                )
            }
        }
    }
}
