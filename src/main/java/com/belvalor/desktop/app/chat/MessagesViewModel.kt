/*
 * Drives the messages home screen: it loads direct conversations, community chats and friends from
 * PickleApi into Compose state, keeps at most one open chat view model, and reacts to real-time
 * socket events. onStart opens the socket, starts collecting its events and a one-minute refresh
 * loop, then loads contact names and the lists; onStop cancels those jobs and closes the socket,
 * so the two are called in pairs. Socket events reach handle, which passes them to the open chat
 * when it matches and usually asks for a debounced list reload. Every network call runs through
 * launchSafely in its own coroutine on the shared scope.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.ContactNames
import com.belvalor.desktop.net.NetEvent
import com.belvalor.desktop.net.WebSocketManager
import com.belvalor.shared.data.network.CallHistoryItem
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.CommunityChatGroup
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessagesViewModel(internal val controller: AppController, private val scope: CoroutineScope) {
    /**
     * Both are read through the controller on each access, so they follow whatever container it
     * holds at that moment.
     */
    internal val session: AppViewModel get() = controller.container
    internal val api: PickleApi get() = controller.container.apiClient.api

    /**
     * One socket per view model, started in onStart and stopped in onStop.
     */
    private val connection = WebSocketManager(controller.container.apiClient, scope)

    var tab by mutableStateOf(HomeTab.Chats); private set
    /**
     * Written directly by the search field; items filters by it again on every read.
     */
    var query by mutableStateOf("")
    var conversations by mutableStateOf<List<DirectConversation>>(emptyList()); private set
    var communityChats by mutableStateOf<List<CommunityChatGroup>>(emptyList()); private set
    var friends by mutableStateOf<List<UserProfile>>(emptyList()); private set
    var communities by mutableStateOf<List<Community>>(emptyList()); private set
    var activeChat by mutableStateOf<ChatViewModel?>(null); private set
    var loading by mutableStateOf(false); private set
    var callHistory by mutableStateOf<List<CallHistoryItem>>(emptyList()); internal set
    var callHistoryComplete by mutableStateOf(false); internal set
    /**
     * The one-minute loop reads this before each refresh; while it is false the loop keeps ticking
     * but loads nothing.
     */
    var autoRefresh by mutableStateOf(true); internal set

    /**
     * Each job is kept so that a repeat call can cancel the running one before starting another.
     */
    private var eventsJob: Job? = null
    private var autoRefreshJob: Job? = null
    private var reloadJob: Job? = null
    private var visibilityJob: Job? = null

    /** The real-time socket; its events are also collected by EventHandler. */
    fun getConnection(): WebSocketManager = connection

    /** Direct chats, community chats and friends, filtered by [query]. */
    val items: List<ChatListItem>
        get() = MessageFormatter.buildChatList(conversations, friends, communityChats, query)
            .filter { MessageFormatter.matchesSearch(it, query) }

    fun onStart() {
        connection.start()
        // Cancelling the old collector first means a second onStart never leaves two coroutines
        // handling the same events.
        eventsJob?.cancel()
        eventsJob = scope.launch { connection.events.collect(LiveEventCollector(this@MessagesViewModel)) }
        autoRefreshJob?.cancel()
        autoRefreshJob = scope.launch {
            while (isActive) {
                // The first automatic refresh comes a minute after start, because refresh(true)
                // below already loads at once.
                delay(60_000)
                if (autoRefresh) refresh()
            }
        }
        // Neither load is awaited, so contact names and the lists are fetched side by side.
        loadContactNames()
        refresh(true)
    }

    fun onStop() {
        eventsJob?.cancel()
        autoRefreshJob?.cancel()
        // A reload still waiting out its delay is dropped, so it never fires after stop.
        reloadJob?.cancel()
        connection.stop()
        (activeChat as? DirectChatViewModel)?.stopPolling()
    }

    fun selectTab(tab: HomeTab) {
        this.tab = tab
        // Only the Calls tab fetches on selection, and always its first page.
        if (tab == HomeTab.Calls) loadCallHistory(false)
    }

    fun open(target: ChatTarget) {
        val current = activeChat
        when (target) {
            is ChatTarget.Direct -> {
                // Opening the chat that is already open returns at once, so its messages and input
                // stay as they are.
                if (current is DirectChatViewModel && current.threadId == target.userId) return
                (current as? DirectChatViewModel)?.stopPolling()
                // The previous direct chat stops polling before it is replaced. Direct chats load
                // and then poll, while community chats below only reload and get later updates
                // through handle.
                activeChat = DirectChatViewModel(controller, scope, target.userId).also {
                    it.loadInitial()
                    it.startPolling()
                }
            }
            is ChatTarget.Group -> {
                if (current is CommunityChatViewModel && current.communityId == target.communityId) return
                (current as? DirectChatViewModel)?.stopPolling()
                activeChat = CommunityChatViewModel(controller, scope, target.communityId).also { it.reload() }
            }
        }
    }

    fun refresh(showLoading: Boolean = false) {
        // The loading bar is raised only on request, but any successful run lowers it.
        if (showLoading) loading = true
        launchSafely(onFailure = { loading = false }) {
            // The three requests run one after another. If one throws, the later ones are skipped,
            // lists already assigned keep their new values, and onFailure lowers the loading flag.
            conversations = api.directChats().requireData()
            communityChats = api.communityChatGroups().requireData()
            friends = api.friends().requireData()
            loading = false
        }
    }

    /** Collapses bursts of changes into one refresh half a second later. */
    fun scheduleReload() {
        // For example, events at 0, 200 and 400 ms give a single refresh at about 900 ms.
        // Cancelling only stops a wait that is still in its delay: refresh starts its own
        // coroutine on scope, so a refresh already begun runs to the end.
        reloadJob?.cancel()
        reloadJob = scope.launch {
            delay(500)
            refresh()
        }
    }

    fun loadCommunities() {
        launchSafely { communities = api.communities().requireData() }
    }

    fun loadContactNames() {
        launchSafely {
            // A missing names field counts as empty, and both requests must succeed before
            // anything is saved.
            val names = api.contactNames().requireData().names.orEmpty()
            ContactNames.save(names, api.blockRelations().requireData())
            // The list reload is scheduled only after the save, so the rebuilt list is built with
            // the names just stored.
            scheduleReload()
        }
    }

    fun loadCallHistory(loadMore: Boolean) {
        launchSafely { LoadCallHistory(loadMore, this@MessagesViewModel).runTyped(scope) }
    }

    /** Hiding the window stops auto refresh after a delay; showing it resumes at once. */
    fun onVisibilityChanged(visible: Boolean) {
        visibilityJob?.cancel()
        // Cancelling the previous job means only the latest visibility change takes effect.
        visibilityJob = scope.launch { ShowIndicatorDelay(this@MessagesViewModel).runTyped(visible) }
    }

    fun markRead(threadId: String) {
        // Only the local list changes: the conversation whose partner is threadId gets an unread
        // count of zero.
        conversations = conversations.map { if (it.partner.userId == threadId) it.copy(unreadCount = 0) else it }
    }

    fun markRead(communityId: Long) {
        communityChats = communityChats.map { if (it.communityId == communityId) it.copy(unread = 0) else it }
    }

    /** Puts [draft] into the open chat's input. */
    fun setDraft(draft: String) {
        // The cursor goes after the last character, so a draft of "hello" gets TextRange(5). With
        // no open chat nothing happens.
        activeChat?.onInputChanged(TextFieldValue(draft, TextRange(draft.length)))
    }

    fun forward(targets: List<ChatTarget>, chat: ChatViewModel, text: String) {
        // The selected ids and the community id are taken now, before the launch, so later changes
        // to the chat's selection don't change what is forwarded.
        val ids = chat.selectedIds.toList()
        val communityId = (chat as? CommunityChatViewModel)?.communityId
        launchSafely { ForwardMessages(targets, chat, this@MessagesViewModel, ids, communityId, text).runTyped() }
    }

    fun handle(event: NetEvent) {
        val chat = activeChat
        when (event) {
            // Every connect, reconnects included, triggers a list reload.
            NetEvent.Connected -> scheduleReload()
            is NetEvent.DirectNew -> {
                // The thread is the partner: the sender, or for one's own message the conversation's partner.
                val partnerId = conversations.firstOrNull { it.id == event.message.conversationId }?.partner?.userId
                    ?: event.message.senderId
                if (chat is DirectChatViewModel && chat.threadId == partnerId) chat.handleEvent(event)
                scheduleReload()
            }
            is NetEvent.DirectUpdated, is NetEvent.DirectDeleted -> {
                (chat as? DirectChatViewModel)?.handleEvent(event)
                // These go to whichever direct chat is open, with no thread check here, and the
                // list reloads.
                scheduleReload()
            }
            is NetEvent.DirectRead, is NetEvent.Typing -> (chat as? DirectChatViewModel)?.handleEvent(event)
            is NetEvent.DirectCleared -> {
                // An open thread that was cleared is fetched again in full; the list reloads
                // either way.
                if (chat is DirectChatViewModel && chat.threadId == event.userId) chat.refresh()
                scheduleReload()
            }
            is NetEvent.BlockChanged -> {
                (chat as? DirectChatViewModel)?.handleEvent(event)
                // Reloading contact names also schedules a list reload, so block changes reach the
                // lists as well.
                loadContactNames()
            }
            is NetEvent.CommunityNew -> {
                // New messages and refreshes reach the open community chat only when its id
                // matches, and they always reload the list. Channel and event updates below skip
                // the reload.
                if (chat is CommunityChatViewModel && chat.communityId == event.communityId) chat.handleRealtimeEvent(event)
                scheduleReload()
            }
            is NetEvent.CommunityRefresh -> {
                if (chat is CommunityChatViewModel && chat.communityId == event.communityId) chat.handleRealtimeEvent(event)
                scheduleReload()
            }
            is NetEvent.CommunityChannel ->
                if (chat is CommunityChatViewModel && chat.communityId == event.communityId) chat.handleRealtimeEvent(event)
            is NetEvent.CommunityEvents ->
                if (chat is CommunityChatViewModel && chat.communityId == event.communityId) chat.handleRealtimeEvent(event)
            else -> Unit
        }
    }

    private fun launchSafely(onFailure: () -> Unit = {}, block: suspend () -> Unit) {
        // Every network load starts here as its own coroutine on scope, with SafeRunner given the
        // block and the failure callback.
        scope.launch { SafeRunner(block, onFailure, this@MessagesViewModel).runTyped(this) }
    }
}
