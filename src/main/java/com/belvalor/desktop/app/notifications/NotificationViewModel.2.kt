/*
 * Keeps the notification list, unread count, paging and load flags as Compose state, and loads
 * pages from the API in coroutines launched on the supplied scope. reload fetches the first page
 * for the current filter, and loadMore appends older pages using the last item as the cursor. A
 * separate polling loop (startPolling, stopPolling) fetches the newest ten items, updates the
 * unread count and raises desktop alerts through onNotify for items newer than the last seen id.
 * Read marking is optimistic: local state changes first and the request follows. Navigation
 * methods turn a notification into a NotificationTarget and route it through the host.
 */
package com.belvalor.desktop.app.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.auth.LanguageChangeNotifier
import com.belvalor.desktop.ui.settings.SettingsSection
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.FriendRequestResponse
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ReadNotificationThreadRequest
import com.belvalor.shared.data.network.apiErrorCode
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.AppNotification
import com.belvalor.shared.domain.model.FriendState
import com.belvalor.shared.navigation.NotificationTarget
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationViewModel(
    private val host: AppController,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    var items: List<AppNotification> by mutableStateOf(emptyList())
        private set
    var unreadCount: Int by mutableStateOf(0)
        private set
    var filter: String by mutableStateOf("all")
        private set
    var loading: Boolean by mutableStateOf(false)
        private set
    var polling: Boolean by mutableStateOf(false)
        private set
    var loadingMore: Boolean by mutableStateOf(false)
        private set
    var hasMore: Boolean by mutableStateOf(false)
        private set
    var errorMessage: String? by mutableStateOf(null)
        private set
    /**
     * Grows with each request id that was answered or reported by the server as no longer
     * existing; ids are only added.
     */
    var handledRequestIds: Set<Long> by mutableStateOf(emptySet())
        private set

    /**
     * Hook for showing a desktop notification; a no-op until it is set.
     */
    var onNotify: (title: String, body: String) -> Unit =
        { _, _ -> }

    /**
     * Where a click on the latest desktop alert should lead; set by fetchNewNotifications and
     * cleared by openPendingTarget, so it is used at most once.
     */
    private var pendingTarget: NotificationTarget? = null
    /**
     * Highest notification id seen by polling; null until the first successful poll, which sets
     * the baseline for what counts as new.
     */
    private var latestId: Long? = null
    private var refreshJob: Job? = null

    /**
     * Read through the host on each access instead of being stored.
     */
    private val appViewModel: AppViewModel
        get() = host.container
    private val api: PickleApi get() = appViewModel.apiClient.api

    /**
     * Clearing items first keeps entries from the old category from being merged into the new one.
     * Setting polling to false means onResume will not reload until the new first page has
     * arrived.
     */
    fun changeFilter(value: String) {
        if (filter == value) return
        filter = value
        items = emptyList()
        hasMore = false
        polling = false
        reload()
    }

    /**
     * The filter is captured before the loading guard. If a request is already running, this call
     * returns and the running request reloads at its end. Example: an "all" load is in flight, the
     * filter changes to "friends", and this returns early. When the "all" result arrives it is
     * discarded, loading is cleared, and the "friends" load starts.
     */
    fun reload() {
        val f = filter
        if (loading) return
        loading = true
        scope.launch {
            runCatching {
                api.notifications(
                    limit = 20,
                    category = if (f != "all") f else null,
                ).requireData()
            }.onSuccess { page ->
                if (filter == f) {
                    // distinctBy keeps the first item for each id when a page repeats one.
                    val fresh = page.items.distinctBy { it.id }
                    items = NotificationHelper
                        .mergeHistory(items, fresh)
                    unreadCount = page.unreadCount
                    // Only trust the server's paging flag when the merge added no older history.
                    if (items.size <= fresh.size) hasMore = page.hasMore
                    errorMessage = null
                    // Marks that a first page has loaded; onResume reloads only when this is true.
                    polling = true
                }
            }.onFailure { e ->
                errorMessage = e.userFacingMessage(appViewModel.language)
            }
            loading = false
            // A filter change during this request was skipped above, so load the current filter now.
            if (filter != f) reload()
        }
    }

    /**
     * Keyset paging: the last item's createdAt and id ask for items older than it. An empty list
     * or no further pages does nothing, and a second call while a page is loading is ignored.
     */
    fun loadMore() {
        val last = items.lastOrNull() ?: return
        if (!hasMore || loadingMore) return
        val f = filter
        loadingMore = true
        scope.launch {
            runCatching {
                api.notifications(
                    limit = 20,
                    category = if (f != "all") f else null,
                    beforeCreatedAt = last.createdAt,
                    beforeId = last.id,
                ).requireData()
            }.onSuccess { page ->
                if (filter == f) {
                    // Overlapping pages can repeat ids; the copy already in the list wins.
                    val merged = (items + page.items).distinctBy { it.id }
                    items = merged
                    hasMore = page.hasMore
                }
            }.onFailure { e ->
                host.showToast(e.userFacingMessage(appViewModel.language))
            }
            loadingMore = false
        }
    }

    /**
     * Optimistic update: the snapshot taken first is put back if the request fails, and a toast
     * shows the error.
     */
    fun markAllRead() {
        val prevItems = items
        val prevUnread = unreadCount
        val now = Instant.now().toString()
        items = items.map { note ->
            if (note.readAt != null) note else note.copy(readAt = now)
        }
        unreadCount = 0
        scope.launch {
            runCatching { api.readAllNotifications().requireSuccess() }
                .onFailure { e ->
                    items = prevItems
                    unreadCount = prevUnread
                    host.showToast(e.userFacingMessage(appViewModel.language))
                }
        }
    }

    /**
     * Already read notes are skipped so the unread count is not lowered twice. The clamp keeps the
     * count at zero when a poll has already reset it. No rollback is done if the request fails.
     */
    private fun markRead(note: AppNotification) {
        if (note.readAt != null) return
        val id = note.id
        val now = Instant.now().toString()
        items = NotificationHelper.markReadAt(items, id, now)
        unreadCount = (unreadCount - 1).coerceAtLeast(0)
        scope.launch {
            runCatching { api.readNotification(id).requireSuccess() }
        }
    }

    fun startPolling() {
        // Cancels any previous loop so only one poll job runs; the first fetch runs at once,
        // before the first delay.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            fetchNewNotifications()
            while (true) {
                // Polls every 30 s while the window is visible, otherwise every 15 s.
                val interval = if (host.isWindowVisible) 30_000L else 15_000L
                delay(interval)
                fetchNewNotifications()
            }
        }
    }

    /**
     * A failed fetch is silently skipped until the next poll.
     */
    private suspend fun fetchNewNotifications() {
        val page = runCatching {
            api.notifications(limit = 10).requireData()
        }.getOrNull() ?: return

        unreadCount = page.unreadCount

        val previousLatest = latestId
        // Example: the last seen id is 40 and the page holds 42 and 41, so latestId becomes 42. An
        // empty page leaves an existing value unchanged.
        latestId = maxOf(previousLatest ?: 0L, page.items.maxOfOrNull { it.id } ?: 0L)

        // A new announcement triggers fetchAnnouncement even while the window is visible, but
        // never on the baseline poll.
        if (previousLatest != null && page.items.any { it.id > previousLatest && it.type == "announcement" }) {
            host.fetchAnnouncement()
        }

        // The first poll only sets the baseline. No desktop alerts are shown while the
        // window is visible.
        if (previousLatest == null || host.isWindowVisible) return
        // Only an explicit false disables alerts; a null setting leaves them on.
        if (appViewModel.settingsStore.settings.systemNotifications == false) return
        val disabled = appViewModel.settingsStore.settings.disabledNotificationKinds ?: emptySet()
        val newItems = NotificationHelper.filterUnread(page.items, previousLatest, disabled)

        if (newItems.isEmpty()) return

        // With more than three new items, one summary alert is shown, for example "New
        // notifications: 4". Its target is cleared, so clicking it opens the notifications screen.
        if (newItems.size > 3) {
            pendingTarget = null
            onNotify(
                "Pickle",
                appViewModel.pickByLanguage(
                    "Новых уведомлений: ${newItems.size}",
                    "New notifications: ${newItems.size}",
                    "Neue Benachrichtigungen: ${newItems.size}",
                ),
            )
        } else {
            // Each new item gets its own alert, and pendingTarget ends up as the last item's
            // target.
            for (note in newItems) {
                pendingTarget = NotificationHelper.resolveTarget(note)
                onNotify(
                    note.actorDisplayName ?: note.actorUsername ?: "Pickle",
                    NotificationTextFormatter.formatNotification(
                        note,
                        appViewModel.language,
                    ),
                )
            }
        }
    }

    fun onResume() {
        // Refetch on resume, and reload the list once it has been loaded.
        scope.launch { fetchNewNotifications() }
        if (polling) reload()
    }

    /**
     * Fetches new notifications after a short delay.
     */
    fun scheduleRefresh() {
        scope.launch {
            delay(1_500)
            fetchNewNotifications()
        }
    }

    /**
     * Consumes the target. With none stored, it falls back to the notifications list.
     */
    fun openPendingTarget() {
        val target = pendingTarget
        pendingTarget = null
        if (target != null) {
            navigateTo(target)
        } else {
            host.replaceRoute(AppDestination.NotificationsDestination)
        }
    }

    /**
     * The job reference is kept, and a later startPolling cancels it again before starting a new
     * loop.
     */
    fun stopPolling() {
        refreshJob?.cancel()
    }

    /** Marks a notification thread as read, then refreshes the unread count. */
    fun clearFor(userId: String? = null, communityId: Long? = null) {
        // A null user means the whole community thread is marked read, not a single direct
        // conversation.
        val kind = if (userId != null) "direct" else "community"
        // If marking fails, nothing more happens. On success a one-item page is requested only to
        // read the fresh unreadCount.
        scope.launch {
            val marked = runCatching {
                api.readNotificationThread(ReadNotificationThreadRequest(kind, userId, communityId)).requireSuccess()
            }
            if (marked.isFailure) return@launch
            runCatching { api.notifications(1).requireData() }
                .onSuccess { payload -> unreadCount = payload.unreadCount }
        }
    }

    /**
     * Runs the same fetch as a poll at once, without the delay used by scheduleRefresh.
     */
    fun showMessage(status: String? = null, tick: Long? = null) {
        scope.launch {
            fetchNewNotifications()
        }
    }

    // ---------- Navigation ----------

    /** Open a row's target and mark it read. */
    fun openNotification(note: AppNotification) {
        // The note is marked read even when it resolves to no target and no navigation follows.
        markRead(note)
        NotificationHelper.resolveTarget(note)?.let(::navigateTo)
    }

    /** Open a direct chat with the notification's user. */
    fun openChatFor(note: AppNotification) {
        markRead(note)
        // The note is still marked read when no birthday user id can be found.
        val userId = NotificationHelper.getBirthdayUserId(note) ?: return
        navigateTo(NotificationTarget.DirectChat(userId, NotificationTextFormatter.defaultTitle(appViewModel.language)))
    }

    /**
     * Navigates to a notification target.
     */
    fun navigateTo(target: NotificationTarget) {
        when (target) {
            is NotificationTarget.DirectChat -> {
                host.openChatWith(target.userId)
                // A blank draft skips setDraft, so only non-blank text reaches the chat.
                if (target.draft.isNotBlank()) host.chat.setDraft(target.draft)
            }
            is NotificationTarget.Community -> host.openCommunity(target.communityId)
            is NotificationTarget.Stream -> host.openStream(target.streamId)
            is NotificationTarget.Post -> host.selectItemId(target.postId)
            is NotificationTarget.Profile -> host.openProfile(target.userId)
            is NotificationTarget.Hashtag -> host.navigate(AppDestination.HashtagPostsDestination(target.name))
            is NotificationTarget.Announcement -> host.replaceRoute(AppDestination.HomeDestination)
            is NotificationTarget.MinecraftWorlds,
            is NotificationTarget.WorldJoin -> host.replaceRoute(AppDestination.ServersDestination)
            is NotificationTarget.ContentItem -> host.openContent(target.itemId)
            is NotificationTarget.Referrals -> host.replaceRoute(AppDestination.RewardsDestination(initialTab = "referrals"))
            is NotificationTarget.DailyRewards -> host.replaceRoute(AppDestination.RewardsDestination(initialTab = "daily"))
            is NotificationTarget.LoginApproval ->
                LanguageChangeNotifier.notifyChanged()
            is NotificationTarget.TwoFactorSettings ->
                host.replaceRoute(AppDestination.SettingsDestination(SettingsSection.Account))
        }
    }

    /** Accepts or declines a friend request from a notification. */
    fun respondToFriendRequest(note: AppNotification, accept: Boolean) {
        // A notification without a parseable request id does nothing.
        val requestId = NotificationHelper.parseRequestId(note) ?: return
        scope.launch {
            runCatching {
                api.respondFriendRequest(
                    requestId,
                    FriendRequestResponse(accept),
                ).requireData<FriendState>()
            }.onSuccess {
                // Recording the id lets the row know the request was handled; accepting also
                // reloads the sidebar data.
                handledRequestIds = handledRequestIds + requestId
                markRead(note)
                if (accept) host.loadSidebarData()
            }.onFailure { e ->
                if (e.apiErrorCode() == "friend_request_not_found") {
                    handledRequestIds = handledRequestIds + requestId
                    host.showToast(
                        appViewModel.pickByLanguage(
                            "Запрос уже отозван",
                            "The request was withdrawn",
                            "Die Anfrage wurde zurückgezogen",
                        ),
                    )
                } else {
                    host.showToast(e.userFacingMessage(appViewModel.language))
                }
            }
        }
    }

    private companion object
}
