/*
 * Turns events from the chat connection into refreshes of the feed, notifications, friends, wallet
 * badge, streams and servers. startCollecting launches one collector on the given scope, and
 * handle runs the first branch that matches each event. Most refreshes are debounced: each keeps
 * its own Job, cancels the pending one and launches a new delayed one, so a burst of events ends
 * in a single reload after the quiet period. connectionSamples counts Connected events, so only
 * reconnects trigger the catch-up reloads.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.net.NetEvent
import com.belvalor.desktop.net.SocialEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EventHandler(
    private val repository: AppController,
    private val scope: CoroutineScope
) {
    /**
     * Number of Connected events seen so far; zero means the next one is the initial connection.
     */
    private var connectionSamples: Int = 0
    private var reconnectRetryHandle: Job? = null
    private var notificationsRefreshHandle: Job? = null
    private var profileRefreshHandle: Job? = null
    private var feedRefreshHandle: Job? = null
    /**
     * Held in Compose state so reads from composition are tracked; it rises by one per debounced
     * streams reload, not per StreamsChanged event.
     */
    private val reconnectAttempts: MutableState<Int> = mutableStateOf(0)

    fun getReconnectAttempts(): Int = reconnectAttempts.value
    private fun setReconnectAttempts(value: Int) {
        reconnectAttempts.value = value
    }

    /**
     * Each call launches another collector on scope; collection stops only when scope is
     * cancelled.
     */
    fun startCollecting() {
        scope.launch {
            repository.chat.getConnection().events.collect { event ->
                handle(event)
            }
        }
    }

    /**
     * A null event matches no branch and is ignored, as is any event type not listed here.
     */
    private fun handle(event: NetEvent?) {
        if (event == NetEvent.Connected) {
            // The first connection is the initial one; later ones are reconnects.
            val samples = connectionSamples
            connectionSamples = samples + 1
            // Example: the first Connected reads 0 and skips the reloads; the second reads 1 and
            // polls posts, schedules notifications and friends, and refreshes the wallet.
            if (samples > 0) {
                repository.postFeed.pollNewPosts()
                scheduleNotificationsRefresh()
                repository.refreshWallet()
                scheduleProfileRefresh()
            }
            return
        }
        if (event is SocialEvent.PostCreated) {
            repository.postFeed.pollNewPosts()
            return
        }
        if (event is SocialEvent.PostUpdated) {
            // PostUpdated and Comments both defer a reload of that single post, while PostCounts
            // patches the counts directly from the event.
            repository.postFeed.refreshPostLater(event.postId)
            return
        }
        if (event is SocialEvent.PostDeleted) {
            repository.postFeed.removePost(event.postId)
            return
        }
        if (event is SocialEvent.PostCounts) {
            repository.postFeed.updateCounts(event.postId, event.likes, event.comments)
            return
        }
        if (event is SocialEvent.Comments) {
            repository.postFeed.refreshPostLater(event.postId)
            return
        }
        if (event is SocialEvent.Notifications) {
            scheduleNotificationsRefresh()
            // The event's type is compared against social notification type names, so those
            // notifications also refresh friends.
            if (FeedPartitioner.getSocialNotificationTypes().contains(event.type)) {
                scheduleProfileRefresh()
            }
            return
        }
        if (event == SocialEvent.FriendsChanged) {
            scheduleProfileRefresh()
            repository.postFeed.loadFollowing()
            return
        }
        if (event is SocialEvent.PresenceChanged) {
            scheduleProfileRefresh()
            return
        }
        if (event == SocialEvent.StreamsChanged) {
            reconnectRetryHandle?.cancel()
            // Cancelling the pending job means five StreamsChanged events within one second
            // produce one loadStreams call and one increment.
            reconnectRetryHandle = scope.launch {
                delay(1000)
                val attempts = getReconnectAttempts()
                setReconnectAttempts(attempts + 1)
                repository.loadStreams()
            }
            return
        }
        if (event == SocialEvent.WorldsChanged) {
            profileRefreshHandle?.cancel()
            profileRefreshHandle = scope.launch {
                delay(1000)
                // The route is checked after the delay, so leaving the servers screen during that
                // second skips the refresh.
                if (repository.route is AppDestination.ServersDestination) {
                    repository.servers.refreshAll()
                }
            }
            return
        }
        if (event is SocialEvent.WalletChanged) {
            repository.updateBadge(event.coins)
        }
    }

    /**
     * Bursts of notification events within 500 ms collapse into one reload.
     */
    private fun scheduleNotificationsRefresh() {
        notificationsRefreshHandle?.cancel()
        notificationsRefreshHandle = scope.launch {
            delay(500)
            repository.notifications.reload()
        }
    }

    /**
     * Repeated calls within one second collapse into a single friends load, which the chat list
     * follows.
     */
    private fun scheduleProfileRefresh() {
        // This Job is used only here, so it never cancels the streams or worlds timers.
        feedRefreshHandle?.cancel()
        feedRefreshHandle = scope.launch {
            delay(1000)
            repository.loadFriends()
            repository.chat.refresh()
        }
    }

    private companion object
}
