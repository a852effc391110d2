/*
 * Drives a search screen. Each call to search truncates the query and cancels the previous job. A
 * query shorter than two normalized characters clears the results. Any longer query launches a
 * debounced coroutine that fetches user suggestions and filters hashtag, stream and world lists.
 * Those three lists are fetched on first use and kept until clearResults drops them. Opening a
 * result saves the query into persisted history, empties the query and clears the caches before
 * navigating through the controller.
 */
package com.belvalor.desktop.app.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.Hashtag
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.UserSuggestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchViewModel(
    private val container: AppController,
    private val scope: CoroutineScope,
) {
    private val appContainer: AppViewModel get() = container.container
    private val api: PickleApi get() = appContainer.apiClient.api

    var query by mutableStateOf("")
        private set
    var loading by mutableStateOf(false)
    var active by mutableStateOf(false)
        private set
    var users by mutableStateOf<List<UserSuggestion>>(emptyList())
        private set
    var hashtags by mutableStateOf<List<Hashtag>>(emptyList())
        private set
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var recentItems by mutableStateOf<List<WorldHit>>(emptyList())
        private set
    /**
     * A null stored history starts as an empty list.
     */
    var history by mutableStateOf(appContainer.settingsStore.settings.searchHistory ?: emptyList())
        private set

    /**
     * Holds the one pending search so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null
    private var cachedHashtags: List<Hashtag>? = null
    private var cachedStreams: List<LiveStream>? = null
    private var cachedGroups: List<WorldHit>? = null

    fun search(value: String) {
        query = value.take(MAX_QUERY_LENGTH)
        loading = true
        // Cancelling before the length check stops an earlier pending fetch from refilling the
        // lists that a short query is about to clear.
        searchJob?.cancel()
        val normalized = SearchFilters.normalize(query)
        // For example, a single character after normalization empties every list and launches
        // nothing.
        if (normalized.length < 2) {
            users = emptyList()
            hashtags = emptyList()
            streams = emptyList()
            recentItems = emptyList()
            active = false
            loading = false
            return
        }
        active = true
        searchJob = scope.launch {
            // Debounce typing before querying the API.
            delay(300)
            // On failure the previous user list stays shown. A leading "@" is stripped, and at
            // most five suggestions are kept.
            runCatching { api.searchUsers(normalized.removePrefix("@")).requireData().take(5) }
                .onSuccess { users = it }
            // Hashtags, streams and worlds are loaded once and then filtered locally.
            val allHashtags = cachedHashtags ?: runCatching {
                api.hashtags("all", "popular", HASHTAG_PAGE_SIZE, 0).requireData().items.map { it.toDomain(container.user.userId) }
            }.getOrNull().also { cachedHashtags = it }.orEmpty()
            hashtags = SearchFilters.filterHashtags(allHashtags, normalized)
            val liveStreams = cachedStreams ?: runCatching {
                api.streams(STREAM_PAGE_SIZE).requireData()
            }.getOrNull().also { cachedStreams = it }.orEmpty()
            streams = SearchFilters.filterLiveStreams(liveStreams, normalized)
            // Both world calls must succeed, or nothing is cached and no world hits appear for
            // this search.
            val groups = cachedGroups ?: runCatching {
                val worlds = api.minecraftWorlds().requireData()
                val global = api.globalServers().requireData()
                SearchFilters.buildWorldHits(worlds, global)
            }.getOrNull().also { cachedGroups = it }.orEmpty()
            recentItems = SearchFilters.filterWorldHits(groups, normalized)
            // A cancelled job never gets here; the next search resets these flags itself.
            active = false
            loading = false
        }
    }

    /**
     * True when any of the four result lists has an entry.
     */
    fun hasResults(): Boolean =
        users.isNotEmpty() || hashtags.isNotEmpty() || streams.isNotEmpty() || recentItems.isNotEmpty()

    /**
     * The shown result lists are left as they are. Only the caches are dropped, so the next search
     * fetches hashtags, streams and worlds again.
     */
    fun clearResults() {
        loading = false
        cachedHashtags = null
        cachedStreams = null
        cachedGroups = null
    }

    fun clearHistory() {
        history = emptyList()
        appContainer.settingsStore.updateSettings { it.copy(searchHistory = emptyList()) }
    }

    fun openUser(userId: String) {
        commitQueryAndClear()
        container.openProfile(userId)
    }

    fun openHashtag(tag: String) {
        commitQueryAndClear()
        container.navigate(AppDestination.HashtagPostsDestination(tag))
    }

    fun openStream(stream: LiveStream) {
        commitQueryAndClear()
        container.watchStream(stream)
    }

    fun selectRecent(item: WorldHit) {
        commitQueryAndClear()
        // The hit's key is handed over as the pending server address before the route is replaced.
        container.servers.pendingAddress = item.key
        container.replaceRoute(AppDestination.ServersDestination)
    }

    private fun commitQueryAndClear() {
        // The query is read here, before it is reset below.
        val nextHistory = SearchFilters.recentQueries(history, query)
        // Settings are written only when the history actually changes.
        if (nextHistory != history) {
            history = nextHistory
            appContainer.settingsStore.updateSettings { it.copy(searchHistory = nextHistory) }
        }
        query = ""
        clearResults()
    }

    private companion object {
        const val MAX_QUERY_LENGTH = 64
        const val HASHTAG_PAGE_SIZE = 100
        const val STREAM_PAGE_SIZE = 50
    }
}
