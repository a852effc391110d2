/*
 * Drives a community chat screen on top of ChatViewModel. It loads pages of messages for the
 * selected topic and keeps the topic list, sending rights and membership flags in Compose state,
 * from which it derives a localized reason why writing is blocked. Message loads refresh those
 * rights and, on the first page, restart the slow-mode countdown and mark the chat read. Sending a
 * message restarts the countdown from the configured interval. Realtime events either merge a
 * message into the visible lists, trigger a full refresh, or only bump counters.
 */
package com.belvalor.desktop.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.net.NetEvent
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.CommunityTopic
import com.belvalor.shared.data.network.DeleteCommunityMessagesRequest
import com.belvalor.shared.data.network.SendCommunityMessageRequest
import com.belvalor.shared.data.network.SetCommunityReactionRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class CommunityChatViewModel(
    app: AppController, scope: CoroutineScope,
    val communityId: Long,
) : ChatViewModel(app, scope) {
    var community by mutableStateOf<Community?>(null)
        private set
    var topics by mutableStateOf<List<CommunityTopic>>(emptyList()); private set
    var generalUnread by mutableStateOf(0); private set
    var selectedTopicId by mutableStateOf<Long?>(null); private set
    var viewMode by mutableStateOf(ChatType.Chat)
    var permissions by mutableStateOf<List<String>>(emptyList()); private set
    var slowModeRemaining by mutableStateOf(0); private set
    var isMember by mutableStateOf(true); private set
    var isMembersOnly by mutableStateOf(false); private set
    var newMessageCount by mutableStateOf(0); private set
    var pendingEditCount by mutableStateOf(0); private set

    private var canSendText by mutableStateOf(false)
    private var canSendPhotos by mutableStateOf(false)
    private var canSendVideos by mutableStateOf(false)
    private var canSendGifs by mutableStateOf(false)
    private var canSendVoice by mutableStateOf(false)
    private var canPinMessages by mutableStateOf(false)
    private var mutedUntil by mutableStateOf<String?>(null)

    /**
     * The configured slow-mode interval, stored from the first page and read again in
     * onMessageSent; it is a plain field, not Compose state.
     */
    private var slowModeSeconds = 0
    /**
     * Each of these jobs is cancelled before being replaced, so at most one countdown, one topic
     * load and one delayed poll run at a time.
     */
    private var slowModeJob: Job? = null
    private var topicsJob: Job? = null
    private var pollJob: Job? = null

    /**
     * Null when no topic is selected or when the selected id is not in the loaded list yet.
     */
    val selectedTopic: CommunityTopic?
        get() = topics.firstOrNull { it.id == selectedTopicId }

    /**
     * The owner passes every check; otherwise a permission counts if it is in the list from the
     * last message page or if the community grants it. Example: permissions = ["delete_messages"]
     * makes canDeleteMessages true even while community is null.
     */
    fun hasPermission(permission: String): Boolean =
        community?.ownedByMe == true || permission in permissions || community?.can(permission) == true
    fun canManageTopics(): Boolean = hasPermission("manage_topics")
    fun canDeleteMessages(): Boolean = hasPermission("delete_messages")

    override val canAttach: Boolean get() = canSendPhotos || canSendVideos
    override val canForward: Boolean get() = canSendGifs
    override val canRecordVoice: Boolean get() = canSendVoice
    override val canEdit: Boolean get() = canPinMessages
    override val canPin: Boolean get() = true

    /**
     * The first matching case wins, so a members-only or non-member block hides mute and slow
     * mode. Example: a muted user with slowModeRemaining = 5 sees only the mute text. A null
     * result means writing is allowed.
     */
    override val blockedReason: String?
        get() = when {
            isMembersOnly -> appState.pickByLanguage(
                "Чат видят только участники", "Only members see the chat", "Nur Mitglieder sehen den Chat",
            )
            !isMember -> appState.pickByLanguage(
                "Вступите в сообщество, чтобы писать",
                "Join the community to write", "Tritt der Community bei, um zu schreiben",
            )
            mutedUntil != null -> appState.pickByLanguage("Вы в муте", "You are muted", "Du bist stummgeschaltet")
            // Topic managers may still write in read-only topics.
            selectedTopic?.readOnly == true && !canManageTopics() -> appState.pickByLanguage(
                "В этой теме пишут только админы", "Only admins write in this topic",
                "In diesem Thema schreiben nur Admins",
            )
            slowModeRemaining > 0 -> appState.pickByLanguage(
                "Медленный режим: ещё $slowModeRemaining с",
                "Slow mode: $slowModeRemaining s left", "Langsamer Modus: noch $slowModeRemaining s",
            )
            // Fires only when text, photos, videos, GIFs and voice are all off.
            !canSendText && !canAttach && !canSendGifs && !canSendVoice -> appState.pickByLanguage(
                "Писать здесь нельзя", "Writing is off here", "Schreiben ist hier deaktiviert",
            )
            else -> null
        }

    override suspend fun loadMessage(beforeId: Long?): LinePage {
        // The topic is read once before the suspending call, so the answer can be checked against
        // the topic that is open when it arrives.
        val topicId = selectedTopicId
        val thread = try {
            api.communityMessages(communityId, beforeId, topicId = topicId).requireData()
        } catch (e: Throwable) {
            // Every other error propagates to the caller unchanged.
            if (!e.isAccessDenied()) throw e
            // Не участник × закрытое сообщество — не крашим экран: ставим заглушку.
            isMembersOnly = true
            isMember = false
            // The community is fetched on a best-effort basis; a failure keeps the previous value.
            runCatching { api.community(communityId).requireData() }.onSuccess { community = it }
            // hasMore = false stops paging into the empty placeholder.
            return LinePage(emptyList(), false, emptyList())
        }
        // An answer for a topic switched away from meanwhile is dropped for the open topic's.
        if (topicId != selectedTopicId) return loadMessage(beforeId)
        // Reset here so a successful load after an access denial lifts the placeholder again.
        isMembersOnly = false
        community = thread.community
        permissions = thread.permissions
        canSendText = thread.canSendText; canSendPhotos = thread.canSendPhotos
        canSendVideos = thread.canSendVideos; canSendGifs = thread.canSendGifs
        canSendVoice = thread.canSendVoice; canPinMessages = thread.canPin
        isMember = thread.isMember
        mutedUntil = thread.mutedUntil
        // Slow-mode settings, the countdown and the read mark are applied only on the first page
        // (beforeId == null). Paging into older history must not restart the countdown.
        if (beforeId == null) {
            slowModeSeconds = thread.slowModeSeconds
            startSlowModeCountdown(thread.slowModeWaitSeconds)
            session.chat.markRead(communityId)
        }
        // Pinned messages are only returned with the first page and are null for older pages.
        return LinePage(
            lines = thread.messages.map { MessageFormatter.toCommunityChatMessage(it, userId) },
            hasMore = thread.hasMore,
            pinned = if (beforeId == null) thread.pinned.map { MessageFormatter.toCommunityChatMessage(it, userId) } else null,
        )
    }

    /**
     * The previous load is cancelled so an older response cannot overwrite a newer one. Failures
     * are ignored and keep the current list, and a null topic list becomes empty.
     */
    fun loadTopics() {
        topicsJob?.cancel()
        topicsJob = scope.launch {
            runCatching { api.communityTopics(communityId).requireData() }
                .onSuccess { response ->
                    topics = response.topics.orEmpty().sortedWith(TopicPositionComparator())
                    generalUnread = response.generalUnread
                }
        }
    }

    fun selectTopic(topicId: Long?) {
        // Set before the early return, so reselecting the current topic still switches back to the
        // chat view without reloading.
        viewMode = ChatType.Chat
        if (topicId == selectedTopicId) return
        selectedTopicId = topicId
        // The lists, edit state and selection are cleared first, so the old topic's lines never
        // show under the new one while loadInitial runs.
        messages = emptyList(); pendingMessages = emptyList()
        editingMessage = null; clearSelection()
        loadInitial(); loadTopics()
    }

    /**
     * A GIF already carries a server media id and is not uploaded. Media and AsFile both go
     * through the image upload with the "chat" target.
     */
    override suspend fun uploadAttachment(attachment: Attachment): String = when (attachment) {
        is Attachment.Media -> client.uploadImage(attachment.file, "chat")
        is Attachment.Voice -> client.uploadVoice(attachment.recording.file, attachment.recording.waveform)
        is Attachment.Gif -> attachment.mediaId
        is Attachment.AsFile -> client.uploadImage(attachment.file, "chat")
    }

    override suspend fun sendMessage(chatMessage: ChatMessage, mediaUri: String?): ChatLine {
        // For files, the media kind is derived from the file name; plain text sends an empty kind.
        val type = when (val token = chatMessage.token) {
            is Attachment.Media -> mediaKindOf(token.file.name)
            is Attachment.AsFile -> mediaKindOf(token.file.name)
            is Attachment.Gif -> "gif"
            is Attachment.Voice -> "voice"
            null -> ""
        }
        val message = api.sendCommunityMessage(
            communityId, SendCommunityMessageRequest(
                clientId = chatMessage.clientId,
                body = chatMessage.text,
                mediaId = mediaUri,
                mediaKind = type,
                replyToId = chatMessage.replyId,
                topicId = selectedTopicId,
            ),
        ).requireData()
        return MessageFormatter.toCommunityChatMessage(message, userId)
    }

    override fun onMessageSent(line: ChatLine) {
        session.chat.scheduleReload()
        // The countdown restarts from the full configured interval; with an interval of 0 it stays
        // at 0 and no job starts.
        startSlowModeCountdown(slowModeSeconds)
    }

    override suspend fun editMessage(line: ChatLine, text: String): ChatLine = line // строка возвращается без изменений

    /**
     * A null reaction is sent as an empty string. The returned line is the server's updated
     * message.
     */
    override suspend fun saveMessage(line: ChatLine, reaction: String?): ChatLine = MessageFormatter.toCommunityChatMessage(
        api.reactCommunityMessage(communityId, line.id, SetCommunityReactionRequest(reaction.orEmpty())).requireData(),
        userId,
    )

    override suspend fun deleteMessages(ids: List<Long>, all: Boolean) =
        api.deleteCommunityMessages(communityId, DeleteCommunityMessagesRequest(ids, all)).requireSuccess()

    override suspend fun setMessagePinned(line: ChatLine, pinned: Boolean) {
        if (pinned) api.pinCommunityMessage(communityId, line.id).requireSuccess()
        else api.unpinCommunityMessage(communityId, line.id).requireSuccess()
        // Reloads so the pinned set reflects the change.
        refresh()
    }

    override fun onStateChanged() {
        // Does nothing unless the session is realtime.
        if (!session.isRealtime()) return
        pollJob?.cancel()
        // Repeated calls within 800 ms cancel the earlier job, so only the last call reaches
        // markRead.
        pollJob = scope.launch {
            kotlinx.coroutines.delay(800)
            // The result is discarded; any failure is swallowed and the read mark below still
            // runs.
            runCatching { api.communityMessages(communityId, limit = 1, topicId = selectedTopicId).requireData() }
            session.chat.markRead(communityId)
        }
    }

    /**
     * Example: seconds = 3 shows 3, then 2, 1 and 0 at one-second steps, after which the loop
     * ends. A negative value shows 0 and starts no job.
     */
    private fun startSlowModeCountdown(seconds: Int) {
        slowModeJob?.cancel()
        slowModeRemaining = seconds.coerceAtLeast(0)
        if (seconds <= 0) return
        slowModeJob = scope.launch {
            while (slowModeRemaining > 0) {
                kotlinx.coroutines.delay(1000)
                slowModeRemaining -= 1
            }
        }
    }

    fun handleRealtimeEvent(event: NetEvent) {
        when (event) {
            is NetEvent.CommunityNew -> {
                // Messages for other topics leave the visible lists alone, but the topics are
                // still reloaded so the list and generalUnread update.
                if (event.message.topicId == selectedTopicId) {
                    updateMessageInLists(MessageFormatter.toCommunityChatMessage(event.message, userId))
                    // System messages do not trigger the delayed read mark.
                    if (!event.message.isSystem) onStateChanged()
                }
                loadTopics()
            }
            is NetEvent.CommunityRefresh -> { refresh(); loadTopics() }
            is NetEvent.CommunityChannel -> newMessageCount += 1
            is NetEvent.CommunityEvents -> pendingEditCount += 1
            else -> Unit
        }
    }

    fun reload() { loadInitial(); loadTopics() }
    /**
     * After leaving, this chat reloads and the session's chat and community lists refresh, all
     * inside runAction.
     */
    fun leave() = runAction {
        api.leaveCommunity(communityId).requireSuccess()
        reload()
        session.chat.refresh()
        session.chat.loadCommunities()
    }
    fun updateCommunity(value: Community) { community = value }

    /**
     * Sorts by position ascending; sortedWith is stable, so topics with equal positions keep the
     * server's order.
     */
    private class TopicPositionComparator : Comparator<CommunityTopic> {
        override fun compare(a: CommunityTopic, b: CommunityTopic): Int =
            a.position.compareTo(b.position)
    }

    /** Сервер отказал в доступе (private-сообщество, не участник) — это не краш. */
    private fun Throwable.isAccessDenied(): Boolean =
        (this as? ApiException)?.code == "community_private" ||
            (this as? HttpException)?.code() == 403

}
