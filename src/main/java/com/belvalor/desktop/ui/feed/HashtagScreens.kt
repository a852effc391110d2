package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.PostFeed
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.Hashtag
import kotlinx.coroutines.launch

/** All hashtags by popularity, with subscribe and create. */
@Composable
fun HashtagsScreen(controller: AppController) {
    val vm = controller.container
    val api = vm.apiClient.api
    val scope = rememberCoroutineScope()
    val tags = remember { mutableStateOf<List<Hashtag>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { api.hashtags("all", "popular", 100, 0).requireData().items.map { it.toDomain(controller.user.userId) } }
            .onSuccess { tags.value = it }
            .onFailure { error.value = it.userFacingMessage(vm.language) }
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Row(Modifier.widthIn(max = 640.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AppTextField(input.value, { input.value = it }, modifier = Modifier.weight(1f), placeholder = vm.pickByLanguage("Новый хештег", "New hashtag", "Neuer Hashtag"))
                AppButton(
                    vm.pickByLanguage("Создать", "Create", "Erstellen"),
                    onClick = {
                        val action = CreateHashtagAction(api, input.value.trim().removePrefix("#"), controller, tags, input, error, vm)
                        scope.launch { action.runSuspend(this) }
                    },
                    enabled = input.value.isNotBlank(),
                )
            }
        }
        error.value?.let { item { AppText(it, color = AppColors.lightRed) } }
        items(tags.value.size) { HashtagItem(tags.value[it], controller, vm, scope, api, tags) }
    }
}

/** One tag's posts, newest first, paged as the list nears its end. */
@Composable
fun HashtagPostsScreen(name: String, controller: AppController) {
    val vm = controller.container
    val api = vm.apiClient.api
    val feed = controller.postFeed
    val listState = rememberLazyListState()
    val loading = remember(name) { mutableStateOf(false) }
    val hasMore = remember(name) { mutableStateOf(true) }
    val postIds = remember(name) { mutableStateOf<List<Long>>(emptyList()) }
    val error = remember(name) { mutableStateOf("") }
    LaunchedEffect(name) { RefreshHashtagPosts(loading, api, name, feed, postIds, hasMore, error, vm).runSuspend(this) }
    LaunchedEffect(name, listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(LoadNextPageCollector(listState, loading, hasMore, postIds, api, name, feed, error, vm))
    }
    PostListWithComments(controller) {
        LazyColumn(
            Modifier.fillMaxSize().padding(16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item { AppText("#$name", AppTypography.headlineMedium, color = AppColors.warningAmber) }
            if (error.value.isNotEmpty()) item { AppText(error.value, color = AppColors.lightRed) }
            if (!loading.value && postIds.value.isEmpty()) {
                item { AppText(vm.pickByLanguage("Постов пока нет", "No posts yet", "Noch keine Beiträge"), AppTypography.bodyMedium) }
            }
            val ids = postIds.value
            items(ids.size, key = { ids[it] }) { with(HashtagPostItemRenderer(ids, feed, controller)) { renderItem(it) } }
            if (loading.value) item { loadingBar(Modifier.widthIn(max = 640.dp).fillMaxWidth()) }
        }
        ListScrollbar(listState, Modifier.align(Alignment.CenterEnd))
    }
}

/** A popular tag with its rank; a click opens its posts. */
@Composable
fun renderHashtag(tag: Hashtag, rank: Int, controller: AppController) {
    AppText(
        "$rank. #${tag.name} · ${tag.uses}",
        AppTypography.bodyMedium,
        Modifier.clickable(onClick = OpenHashtagAction(controller, tag)),
        color = AppColors.warningAmber,
        maxLines = 1,
    )
}

/** Loads one page of the tag's posts into [feed]; a null [before] starts over from the newest. */
internal suspend fun fetchPosts(
    loading: MutableState<Boolean>,
    api: PickleApi,
    hashtag: String,
    feed: PostFeed,
    postIds: MutableState<List<Long>>,
    hasMore: MutableState<Boolean>,
    query: MutableState<String>,
    viewModel: AppViewModel,
    before: Long?,
) {
    loading.value = true
    runCatching { api.hashtagPosts(hashtag, 30, before).requireData().map { MediaUrlResolver.resolvePostMedia(it) } }
        .onSuccess { page ->
            feed.putPosts(page)
            val ids = page.map { it.id }
            postIds.value = if (before == null) ids else (postIds.value + ids).distinct()
            hasMore.value = page.size >= 30
            query.value = ""
        }
        .onFailure { query.value = it.userFacingMessage(viewModel.language) }
    loading.value = false
}
