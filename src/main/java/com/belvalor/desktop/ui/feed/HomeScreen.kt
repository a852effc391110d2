/*
 * Builds the home feed as one lazy column: the post composer, optional rows of friend statuses and
 * hashtags, a button for pending posts, an error card, the post cards by id and a loading bar, all
 * read from controller state and controller.postFeed. While the user scrolls, a snapshot flow of
 * the last visible index feeds ScrollEndCollector. PostListWithComments puts the list in a
 * weighted box beside an optional comments panel. PostComposer keeps a new post's draft in
 * remembered state and hands it to a publish coroutine.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.theme.AppColors
import java.io.File
import kotlinx.coroutines.launch

/** The home feed: the composer, friend statuses, the pending-posts bar and the paged post list. */
@Composable
fun HomeScreen(controller: AppController) {
    val vm = controller.container
    val feed = controller.postFeed
    // One list state drives the scroll watcher, the LazyColumn and the scrollbar, so all three
    // share one scroll position.
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        // Emits the index of the last visible item, or 0 when nothing is laid out; snapshotFlow
        // emits only when that index changes, so the collector gets each new index once rather
        // than once per frame.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(ScrollEndCollector(listState, feed))
    }
    // The content lambda runs in BoxScope, which is what lets the scrollbar below call align.
    PostListWithComments(controller) {
        LazyColumn(
            Modifier.fillMaxSize().padding(16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The composer is always the first item, ahead of the optional rows and the posts.
            item { PostComposer(controller) }
            val statuses = controller.friendStatuses
            if (statuses.isNotEmpty()) {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(statuses.size) { with(FeedItemContent2(statuses, controller)) { renderItem(it) } }
                    }
                }
            }
            val popular = controller.hashtags
            if (popular.isNotEmpty()) {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(popular.size) { HashtagItemContent(popular, popular, controller).HashtagItem(this, it) }
                    }
                }
            }
            // Shown only while pending ids exist, and the label ends with their count: 3 pending
            // ids give "New posts: 3" in English.
            if (feed.pendingIds.isNotEmpty()) {
                item {
                    AppButton(
                        vm.pickByLanguage("Новые посты: ", "New posts: ", "Neue Beiträge: ") + feed.pendingIds.size,
                        onClick = { feed.showPendingPosts() },
                    )
                }
            }
            // With an error set, the card sits above the posts and its retry calls loadFeed.
            feed.error?.let { message -> item { ErrorCard(message, controller, onRetry = { feed.loadFeed() }) } }
            // Copied once per composition so the key lambda and the item content index the same
            // snapshot. Post ids are the keys, so a card keeps its remembered state when posts are
            // inserted above it. The ids must be unique, because LazyColumn rejects duplicate
            // keys.
            val ids = feed.feedIds.toList()
            items(ids.size, key = { ids[it] }) { FeedPostById(ids, feed, controller).renderPost(this, it) }
            if (feed.loading) item { loadingBar(Modifier.widthIn(max = 640.dp).fillMaxWidth()) }
        }
        ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
    }
}

/** A post list with the comments side panel of the post a card opened. */
@Composable
fun PostListWithComments(controller: AppController, content: @Composable BoxScope.() -> Unit) {
    // The box takes the remaining width by weight, so the list shrinks while the comments panel is
    // present.
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxHeight(), content = content)
        // The panel is composed only while selectedItemId is non-null.
        controller.selectedItemId?.let { id -> CommentsPanel(id, controller) }
    }
}

/**
 * Holds a draft post: text, up to five picked files, GIFs and an optional poll, plus error and
 * sending flags. All of it lives in remember, so it survives recomposition but is lost when the
 * composer leaves composition. Publish hands these state holders to PublishPostCoroutine and runs
 * it in the composer's own coroutine scope.
 */
@Composable
private fun PostComposer(controller: AppController) {
    val vm = controller.container
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val files = remember { mutableStateOf<List<File>>(emptyList()) }
    val pollQuestion = remember { mutableStateOf("") }
    val pollVisible = remember { mutableStateOf(false) }
    val gifs = remember { mutableStateOf<List<Attachment.Gif>>(emptyList()) }
    // A poll starts with two empty option fields; the add button appends more.
    val pollOptions = remember { mutableStateOf(listOf("", "")) }
    val error = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    Column(Modifier.widthIn(max = 640.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppTextField(
            text.value,
            { text.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = vm.pickByLanguage("Что нового?", "What's new?", "Was gibt's Neues?"),
        )
        if (files.value.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The row gets the files state itself, so an item can change the list as well as
                // show it.
                items(files.value.size) { FileItemContent(files.value, vm, files).drawItem(this, it) }
            }
        }
        if (gifs.value.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(gifs.value.size) { FeedItemContent(gifs.value, vm, gifs).renderItem(this, it) }
            }
        }
        if (pollVisible.value) {
            AppTextField(pollQuestion.value, { pollQuestion.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = vm.pickByLanguage("Вопрос", "Question", "Frage"))
            // Each field stores a fresh copy of the list with one slot replaced. Assigning a new
            // list is what makes the change visible, since changing the old list in place would
            // not trigger recomposition.
            pollOptions.value.forEachIndexed { index, option ->
                AppTextField(
                    option,
                    { value -> pollOptions.value = pollOptions.value.toMutableList().also { it[index] = value } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = vm.pickByLanguage("Вариант ${index + 1}", "Option ${index + 1}", "Option ${index + 1}"),
                )
            }
            AppTextButton(vm.pickByLanguage("Ещё вариант", "Add option", "Option hinzufügen"), onClick = { pollOptions.value = pollOptions.value + "" })
        }
        if (error.value.isNotEmpty()) AppText(error.value, color = AppColors.lightRed)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppTextButton(
                vm.pickByLanguage("Картинки", "Pictures", "Bilder"),
                onClick = { files.value = (files.value + chooseFiles(true)).take(5) },
            )
            AppTextButton(
                vm.pickByLanguage("Опрос", "Poll", "Umfrage"),
                onClick = { pollVisible.value = !pollVisible.value },
            )
            AppButton(
                vm.pickByLanguage("Опубликовать", "Publish", "Veröffentlichen"),
                onClick = {
                    sending.value = true
                    error.value = ""
                    val options = pollOptions.value.map { it.trim() }.filter { it.isNotEmpty() }
                    val job = PublishPostCoroutine(controller, options, text, files, pollQuestion, pollVisible, gifs, vm, pollOptions, error, sending)
                    scope.launch { job.publish(this) }
                },
                role = DisplayRole.Primary,
                enabled = !sending.value && (text.value.isNotBlank() || files.value.isNotEmpty()),
            )
        }
    }
}
