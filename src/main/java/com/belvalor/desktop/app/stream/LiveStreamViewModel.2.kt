/*
 * Drives one live-stream screen. It holds the stream, chat, viewers, poll, gift and playback state
 * as Compose state, and turns user actions into PickleApi calls launched on the given scope.
 * start() opens the chat WebSocket and begins the initial loads. Each raw socket message goes
 * through onChatRaw into handleRealtimeEvent, which passes it to an optional listener and then
 * folds it into chat or stream state. Every stream refresh goes through applyStream, which calls
 * updatePlayback so the main and partner players follow the latest status. stop() closes the
 * socket, reports the remaining watch time and closes both players.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.desktop.media.PlaybackState
import com.belvalor.desktop.net.EventParser2
import com.belvalor.desktop.net.ReconnectingWebSocket
import com.belvalor.shared.data.network.CreateStreamPollRequest
import com.belvalor.shared.data.network.DeleteChatByUserRequest
import com.belvalor.shared.data.network.MinecraftWorldDto
import com.belvalor.shared.data.network.MuteChatRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SendShopGiftRequest
import com.belvalor.shared.data.network.HideChatLineRequest
import com.belvalor.shared.data.network.PinStreamChatRequest
import com.belvalor.shared.data.network.StreamChatRequest
import com.belvalor.shared.data.network.StreamGiftsResponse
import com.belvalor.shared.data.network.StreamPollDto
import com.belvalor.shared.data.network.StreamPollVoteRequest
import com.belvalor.shared.data.network.StreamReactionRequest
import com.belvalor.shared.data.network.StreamUserActionRequest
import com.belvalor.shared.data.network.WatchHeartbeatRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.LiveStreamChatItem
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent
import com.belvalor.shared.domain.model.LiveStreamSystemItem
import com.belvalor.shared.domain.model.StreamGiftItem
import com.belvalor.shared.domain.model.StreamViewer
import com.belvalor.shared.domain.model.withSafeFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The given stream is only the starting value. With ownsPlayback false, updatePlayback returns at
 * once, so this model never loads, ends or swaps either player.
 */
class LiveStreamViewModel(
    internal val container: AppController,
    private val scope: CoroutineScope,
    stream: LiveStream,
    private val ownsPlayback: Boolean = true,
) {
    var stream: LiveStream by mutableStateOf(stream)
        private set
    /**
     * Taken once from the constructor stream and never changed. Realtime events that carry a
     * stream id are compared against it, and events for other ids are ignored.
     */
    val streamId = stream.id
    val mediaPlayer = MediaPlayer(true)
    var secondaryPlayer: MediaPlayer? by mutableStateOf(null)
        private set
    /**
     * Holds the partner playback URL last given to secondaryPlayer, not the main URL.
     * updatePlayback rebuilds the partner player only when the new partner URL differs from this
     * one.
     */
    private var currentPlaybackUrl: String? = null

    /**
     * Each change replaces the whole list with a new one built by a LiveChatItems helper, so
     * Compose sees a new value.
     */
    var chatItems by mutableStateOf<List<LiveStreamChatItem>>(emptyList())
        private set
    /**
     * Public and writable, so direct writes are not length-capped. Only updateChatDraft trims
     * input to 126 characters.
     */
    var chatDraft by mutableStateOf("")
    /**
     * sendChat reads this when a send begins and clears it only after that send succeeds.
     */
    var replyMessage: LiveStreamChatMessage? by mutableStateOf(null)
    var isSending by mutableStateOf(false)
        private set
    var viewers by mutableStateOf<List<StreamViewer>>(emptyList())
        private set
    var chatSlowSeconds: Int? by mutableStateOf(null)
        private set
    var hasEnded by mutableStateOf(false)
        private set
    var lastError: String? by mutableStateOf(null)
        private set
    var gifts by mutableStateOf<List<StreamGiftItem>>(emptyList())
        private set
    /**
     * Stays null until the gift shop loads, and updateCoinBalance ignores outside balances while
     * it is null.
     */
    var coinBalance: Int? by mutableStateOf(null)
        private set
    var isGiftSending by mutableStateOf(false)
        private set

    // Текущая анимация подарка; ключ — уникальный счётчик, через 3.5 с она
    // снимается, если её не сменила новая.
    var giftAnimation: GiftFlight? by mutableStateOf(null)
        private set
    /**
     * Incremented for each gift animation. Its new value becomes the animation key that the
     * delayed clear checks.
     */
    private var giftSequence = 0L
    // Обратный отсчёт медленного режима (секунды) — блокирует отправку.
    var chatCooldownRemaining by mutableStateOf(0)
        private set
    // Активный опрос эфира.
    var poll by mutableStateOf<StreamPollDto?>(null)
        private set
    var minecraftWorld: MinecraftWorldDto? by mutableStateOf(null)
        private set

    private val chatSocket: ReconnectingWebSocket
    private var watchTimeJob: Job? = null
    private var slowModeJob: Job? = null
    /**
     * Set by the first start() so later calls return at once. stop() does not reset it.
     */
    private var initialized = false
    /**
     * Latches after the main player's first load, so updatePlayback loads the HLS URL only once
     * even when later updates still meet the live conditions.
     */
    private var playbackStarted = false
    // Становится true, как только ingest замечен в состоянии publishing; до этого HLS не запускается.
    private var isPublishing = false
    /**
     * Zero until the watch timer's first 30-second tick. After that it holds the time of the last
     * tick, from which stop() measures the seconds not yet reported.
     */
    private var watchStartMillis = 0L
    /**
     * Volatile, so a listener set from one thread is seen by the coroutine that handles events.
     */
    @Volatile
    private var realtimeListener: ((LiveStreamRealtimeEvent) -> Unit)? = null

    init {
        // Built here but not connected. start() connects it, and stop() or a ViewerRemoved event
        // for this user disconnects it. Every incoming text is handed to onChatRaw.
        chatSocket = ReconnectingWebSocket(
            api = container.container.apiClient,
            scope = scope,
            path = "api/v1/streams/$streamId/chat/ws",
            onMessage = { raw -> onChatRaw(raw) },
        )
    }

    /**
     * Returns the same controller as container, and is used wherever localised text is picked.
     */
    internal val strings: AppController
        get() = container
    private val api: PickleApi
        get() = container.container.apiClient.api
    val currentUserId: String
        get() = container.user.userId

    val isOwner: Boolean
        get() = stream.authorUserId == currentUserId
    /**
     * True when either the feed's follow state or the stream's own flag says so. followAuthor
     * updates both, so they agree after a click.
     */
    val isFollowed: Boolean
        get() = container.postFeed.isFollowing(stream.authorUserId) || stream.isFollowingAuthor
    /**
     * Searches chat items from the end, so with several pinned lines the newest pinned message
     * wins. System items are never returned.
     */
    val pinnedMessage: LiveStreamChatMessage?
        get() = chatItems.lastOrNull { it is LiveStreamMessageItem && it.message.isPinned }
            ?.let { (it as LiveStreamMessageItem).message }

    /**
     * Runs only once per instance. The socket connects before history loads, so messages that
     * arrive in between are merged with the fetched history instead of being overwritten.
     */
    fun start() {
        if (initialized) return
        initialized = true
        if (isOwner) mediaPlayer.isMuted = true
        chatSocket.start()
        scope.launch {
            // Tries viewStream first and falls back to a plain stream fetch only if that throws.
            // If both fail, the constructor stream stays current and history still loads.
            val fresh = runCatching { api.viewStream(streamId).requireData() }
                .getOrElse { runCatching { api.stream(streamId).requireData() }.getOrNull() }
            if (fresh != null) applyStream(fresh)
            loadChatHistory()
        }
        scope.launch {
            runCatching { api.streamPoll(streamId).data }.onSuccess { poll = it }
        }
        scope.launch {
            // Every 30 seconds it picks the first world hosted by the stream author whose type is
            // "local" and which is ready. It stores null when nothing matches or the call fails.
            while (initialized) {
                minecraftWorld = runCatching { api.minecraftWorlds().requireData() }
                    .getOrNull()
                    ?.firstOrNull {
                        it.hostUserId == stream.authorUserId &&
                            it.worldType == "local" &&
                            it.minecraftReady
                    }
                delay(30_000)
            }
        }
        scope.launch {
            runCatching { api.streamGiftShop().requireData() }.onSuccess {
                gifts = it.gifts
                coinBalance = it.balance
            }
        }
        // Runs synchronously with the constructor stream before any launched fetch returns.
        // Playback can therefore start at once if that stream is already live and publishing.
        applyStream(stream)
        startWatchTimer()
    }

    /**
     * Reports only the time since the last timer tick. For example, ticks at 30 s and 60 s and a
     * stop at 72 s send 12 seconds. Before the first tick watchStartMillis is zero, so nothing
     * extra is sent.
     */
    fun stop() {
        chatSocket.stop()
        watchTimeJob?.cancel()
        val seconds = ((System.currentTimeMillis() - watchStartMillis) / 1000).toInt()
        if (watchStartMillis != 0L && seconds > 0) reportWatchTime(seconds)
        mediaPlayer.close()
        secondaryPlayer?.close()
    }

    /**
     * Every 30 seconds it reports the elapsed interval, but only while the main player is playing
     * and the stream is live. The interval start still moves forward on every tick, so time that
     * was not playing is dropped, not carried over.
     */
    private fun startWatchTimer() {
        watchStartMillis = 0L
        watchTimeJob = scope.launch {
            var tracked = System.currentTimeMillis()
            while (isActive) {
                delay(30_000)
                val now = System.currentTimeMillis()
                if (
                    mediaPlayer.state == PlaybackState.Playing &&
                    stream.status == "live"
                ) {
                    // Rounds to the nearest second: 30_499 ms gives 30 and 30_500 ms gives 31.
                    reportWatchTime(((now - tracked + 500) / 1000).toInt())
                }
                tracked = now
                watchStartMillis = tracked
            }
        }
    }

    private fun reportWatchTime(seconds: Int) {
        scope.launch {
            // The request always carries between 1 and 600 seconds, so 0 becomes 1 and 900 becomes
            // 600. Any failure is ignored.
            runCatching { api.reportWatch(WatchHeartbeatRequest(streamId, seconds.coerceIn(1, 600))) }
        }
    }

    /**
     * Every full or partial stream refresh that may affect playback comes through here, from
     * start, StreamState, CostreamChanged and the starting countdown.
     */
    private fun applyStream(newStream: LiveStream) {
        stream = newStream
        if (
            newStream.ingestStatus == "publishing"
        ) {
            // Latches: once publishing has been seen, later updates with another ingest status do
            // not clear it. The first main-player load may then happen without a fresh publishing
            // status.
            isPublishing = true
        }
        updatePlayback()
    }

    private fun updatePlayback() {
        if (!ownsPlayback) {
            return
        }
        val active = stream
        // A scheduled stream never counts as live here, even when its status is "live".
        val liveNow = active.status == "live" && !active.isScheduled
        // Играет только live-эфир: после завершения плеер не запускается и останавливается.
        if (
            liveNow &&
            active.playbackUrl.isNotBlank() &&
            (isPublishing || active.ingestStatus == "publishing") &&
            !playbackStarted
        ) {
            playbackStarted = true
            val url = active.playbackUrl
            scope.launch { mediaPlayer.load(url) }
        }
        // A stream that is neither live nor scheduled counts as ended. hasEnded makes sure both
        // players are marked ended only on the first such update.
        if (
            !liveNow && !active.isScheduled && !hasEnded
        ) {
            hasEnded = true
            mediaPlayer.markEnded()
            secondaryPlayer?.markEnded()
        }
        // The partner URL is used only while the stream status is "live". A missing partner or a
        // blank URL gives null, which closes the old partner player and leaves secondaryPlayer
        // null.
        val partnerUrl = active
            .takeIf { it.status == "live" }
            ?.partner
            ?.playbackUrl
            ?.takeIf { it.isNotBlank() }
        if (partnerUrl != currentPlaybackUrl) {
            currentPlaybackUrl = partnerUrl
            secondaryPlayer?.close()
            // Each partner URL change gets a fresh player at 0.6 volume. It is muted when the
            // viewer is the owner, as the main player is in start().
            secondaryPlayer = partnerUrl?.let { url ->
                MediaPlayer(true).also {
                    it.volume = 0.6f
                    it.isMuted = isOwner
                    scope.launch { it.load(url) }
                }
            }
        }
    }

    /**
     * A failed history fetch leaves the current list untouched. On success the history is merged
     * with items that have already arrived.
     */
    private suspend fun loadChatHistory() {
        runCatching { api.streamChat(streamId).requireData() }.onSuccess {
            chatItems = LiveChatItems.mergeMessages(it, chatItems)
        }
    }

    fun loadViewers() {
        scope.launch { runCatching { api.streamViewers(streamId).requireData() }.onSuccess { viewers = it } }
    }

    /**
     * Unlike the other loaders, this does not catch errors, so a failed call throws to the caller.
     */
    suspend fun fetchGifts(): StreamGiftsResponse = api.streamGifts(streamId).requireData()

    fun setRealtimeListener(listener: ((LiveStreamRealtimeEvent) -> Unit)?) {
        realtimeListener = listener
    }

    /**
     * Messages the parser cannot read are dropped. Handling runs in a coroutine launched on the
     * model's scope, not inside the socket callback.
     */
    private fun onChatRaw(raw: String) {
        val event = EventParser2.parseEvent(raw) ?: return
        scope.launch { handleRealtimeEvent(event) }
    }

    internal fun handleRealtimeEvent(event: LiveStreamRealtimeEvent) {
        // Сначала отдаём событие слушателю, затем обновляем своё состояние.
        runCatching { realtimeListener?.invoke(event) }
        when (event) {
            is LiveStreamRealtimeEvent.Message -> {
                chatItems = LiveChatItems.addChatItem(chatItems, LiveStreamMessageItem(event.message))
            }
            is LiveStreamRealtimeEvent.SystemMessage -> {
                // The system item id is built from the timestamp and the text, so two identical
                // texts with the same time share an id.
                chatItems = LiveChatItems.addChatItem(
                    chatItems,
                    LiveStreamSystemItem(
                        "system:${event.createdAt}${event.text}",
                        event.text,
                        event.createdAt,
                    ),
                )
            }
            is LiveStreamRealtimeEvent.PinChanged -> {
                chatItems = LiveChatItems.setPinnedState(chatItems, event.source, event.externalMessageId)
            }
            is LiveStreamRealtimeEvent.PollChanged -> {
                // Если в пришедшем опросе нет голоса, сохраняем локальный myVote.
                val current = poll
                val incoming = event.poll
                // A myVote below zero means no vote, matching voteInPoll. For example, with a
                // local vote of 2 and an incoming poll of the same id whose myVote is -1, the vote
                // 2 is kept. A null poll or a different poll id replaces the current one outright.
                poll = if (
                    incoming != null &&
                    current != null &&
                    current.id == incoming.id &&
                    incoming.myVote < 0
                ) {
                    incoming.copy(myVote = current.myVote)
                } else {
                    incoming
                }
            }
            is LiveStreamRealtimeEvent.ChatBulkDeleted -> {
                chatItems = LiveChatItems.removeByAuthor(chatItems, event.authorUserId)
            }
            is LiveStreamRealtimeEvent.ChatMessageHidden -> {
                chatItems = LiveChatItems.removeMatchingLines(
                    chatItems,
                    event.source,
                    event.externalMessageId,
                )
            }
            is LiveStreamRealtimeEvent.ViewerJoined -> {
                // The join line's id joins the username and the time. Its text is picked by UI
                // language from three variants.
                chatItems = LiveChatItems.addChatItem(
                    chatItems,
                    LiveStreamSystemItem(
                        "join:${event.username}${event.createdAt}",
                        strings.container.pickByLanguage(
                            "${event.displayName} зашёл(ла) на эфир",
                            "${event.displayName} joined",
                            "${event.displayName} ist da",
                        ),
                        event.createdAt,
                    ),
                )
            }
            is LiveStreamRealtimeEvent.ViewerLeft -> Unit
            is LiveStreamRealtimeEvent.StreamState -> {
                // Blank status strings and null optional fields keep the current values, while the
                // counters always take the event's numbers. The merged stream goes through
                // applyStream, so status changes reach playback.
                if (event.streamId == streamId) {
                    applyStream(
                        stream.copy(
                            status = event.status.ifBlank { stream.status },
                            ingestStatus = event.ingestStatus.ifBlank { stream.ingestStatus },
                            title = event.title ?: stream.title,
                            category = event.category ?: stream.category,
                            viewerCount = event.viewerCount,
                            reactionCount = event.reactionCount,
                            chatCount = event.chatCount,
                            coinsEarned = event.coinsEarned,
                            giftsReceived = event.giftsReceived,
                            isPaused = event.isPaused ?: stream.isPaused,
                            chatSlowSeconds = event.chatSlowSeconds ?: stream.chatSlowSeconds,
                            chatFollowersOnly = event.chatFollowersOnly ?: stream.chatFollowersOnly,
                        ),
                    )
                }
            }
            is LiveStreamRealtimeEvent.CoinGift -> {
                if (event.streamId == streamId) {
                    // coinsEarned takes the event value as sent, but giftsReceived never goes
                    // down: a current 12 and an event 10 keep 12. If the gift code is not in the
                    // loaded shop list, the animation still shows, with a null gift.
                    stream = stream.copy(
                        coinsEarned = event.streamCoinsEarned,
                        giftsReceived = maxOf(stream.giftsReceived, event.streamGifts),
                    )
                    showGiftAnimation(
                        gifts.firstOrNull { it.code == event.giftCode },
                        event.senderDisplayName,
                        event.amount,
                    )
                }
            }
            is LiveStreamRealtimeEvent.Starting -> {
                if (event.streamId == streamId) {
                    showStartingCountdown(event.seconds)
                }
            }
            is LiveStreamRealtimeEvent.CostreamChanged -> {
                // Кострим изменился — перечитываем эфир, чтобы подхватить partner.
                scope.launch {
                    runCatching { api.stream(streamId).requireData() }
                        .onSuccess { applyStream(it) }
                }
            }
            is LiveStreamRealtimeEvent.CostreamGameChanged,
            is LiveStreamRealtimeEvent.CostreamAsked,
            is LiveStreamRealtimeEvent.PlatformAlert,
            -> Unit
            is LiveStreamRealtimeEvent.ViewerRemoved -> {
                // Acts only when the removed user is the current one. The wording depends on
                // whether kind is "block", then the main player is marked ended and the chat
                // socket stops. Removals of other viewers change nothing here.
                if (event.userId == currentUserId) {
                    lastError = strings.container.pickByLanguage(
                        if (event.kind == "block") {
                            "Стример заблокировал вас на своих эфирах"
                        } else {
                            "Стример убрал вас с эфира"
                        },
                        if (event.kind == "block") {
                            "The streamer blocked you from their streams"
                        } else {
                            "The streamer removed you from the stream"
                        },
                        if (event.kind == "block") {
                            "Der Streamer hat dich von seinen Streams ausgeschlossen"
                        } else {
                            "Der Streamer hat dich aus dem Stream entfernt"
                        },
                    )
                    mediaPlayer.markEnded()
                    chatSocket.stop()
                }
            }
        }
    }

    /**
     * Keeps no countdown state of its own. After the announced seconds the stream is fetched
     * again, so 5 waits 5000 ms. A failed fetch is ignored.
     */
    private fun showStartingCountdown(seconds: Int) {
        // Через объявленное число секунд перечитываем эфир.
        scope.launch {
            delay(seconds * 1000L)
            runCatching { api.stream(streamId).requireData() }
                .onSuccess { applyStream(it) }
        }
    }

    /**
     * Each call replaces the current animation, and the delayed clear removes only its own. For
     * example, gift 1 at 0 s and gift 2 at 2 s: the first timer at 3.5 s finds key 2 and leaves
     * it, and gift 2 clears at 5.5 s.
     */
    private fun showGiftAnimation(gift: StreamGiftItem?, sender: String, amount: Int) {
        giftSequence += 1
        val sequence = giftSequence
        giftAnimation = GiftFlight(sequence, gift, sender, amount)
        scope.launch {
            delay(3500)
            if (giftAnimation?.key == sequence) giftAnimation = null
        }
    }

    /**
     * Does nothing without a poll, after a vote has been cast, or when the poll is closed. The
     * vote shows at once, is replaced by the server's poll on success, and on failure the poll
     * from before the vote returns with a toast.
     */
    fun voteInPoll(option: Int) {
        val current = poll ?: return
        if (current.myVote >= 0 || !current.isOpen()) return
        poll = current.copy(myVote = option)
        scope.launch {
            runCatching {
                api.voteStreamPoll(
                    streamId,
                    StreamPollVoteRequest(current.id, option),
                ).requireData()
            }.onSuccess { poll = it }
                .onFailure {
                    poll = current
                    container.showToast(
                        strings.container.pickByLanguage(
                            "Голос не засчитан",
                            "The vote did not count",
                            "Die Stimme wurde nicht gezählt",
                        )
                    )
                }
        }
    }

    fun createPoll(question: String, options: List<String>, durationMinutes: Int, onResult: (Boolean) -> Unit) {
        // Only "ru" and "de" are passed through; every other UI language sends "en".
        val uiLanguage = when (strings.container.language.code) {
            "ru" -> "ru"
            "de" -> "de"
            else -> "en"
        }
        scope.launch {
            runCatching {
                // The question is trimmed, the options are sent as given, and the duration goes
                // from minutes to seconds, so 5 becomes 300. onResult gets true after the poll is
                // stored, or false after the error toast.
                api.createStreamPoll(
                    streamId,
                    CreateStreamPollRequest(question.trim(), options, durationMinutes * 60, uiLanguage),
                ).requireData()
            }.onSuccess { created ->
                poll = created
                onResult(true)
            }.onFailure {
                container.showToast(
                    strings.container.pickByLanguage(
                        "Не удалось начать опрос",
                        "Could not start the poll",
                        "Umfrage konnte nicht gestartet werden",
                    )
                )
                onResult(false)
            }
        }
    }

    fun closePoll() {
        scope.launch {
            // Whatever the response's data holds replaces the current poll. Failures are ignored
            // and leave the poll as it was.
            runCatching { api.closeStreamPoll(streamId).data }.onSuccess { poll = it }
        }
    }

    fun sendChat() {
        val text = chatDraft.trim()
        // Blocked when the trimmed draft is empty, a send is in progress, or the slow-mode
        // countdown is running.
        if (text.isEmpty() || isSending || chatCooldownRemaining > 0) return
        val reply = replyMessage
        isSending = true
        scope.launch {
            runCatching {
                // Without a reply, every reply field is sent as an empty string.
                api.sendStreamChat(
                    streamId,
                    StreamChatRequest(
                        text,
                        reply?.source.orEmpty(),
                        reply?.externalMessageId.orEmpty(),
                        reply?.authorUsername.orEmpty(),
                        reply?.text.orEmpty(),
                    ),
                ).requireData().withSafeFields()
            }.onSuccess {
                chatDraft = ""
                replyMessage = null
                chatItems = LiveChatItems.addChatItem(chatItems, LiveStreamMessageItem(it))
                // The slow-mode countdown starts only after a successful send, using the stream's
                // current slow seconds.
                startSlowModeCountdown()
            }.onFailure {
                container.showToast(it.userFacingMessage(strings.container.language))
            }
            // Reset after both success and failure, so a failed send does not block the next one.
            isSending = false
        }
    }

    /**
     * The owner is never throttled, and a value of zero or less means no slow mode. A new send
     * cancels any running countdown and restarts from the full value, so 10 gives ten one-second
     * steps down to 0.
     */
    private fun startSlowModeCountdown() {
        val seconds = stream.chatSlowSeconds
        if (seconds <= 0 || isOwner) return
        slowModeJob?.cancel()
        chatCooldownRemaining = seconds
        slowModeJob = scope.launch {
            while (chatCooldownRemaining > 0) {
                delay(1000)
                chatCooldownRemaining -= 1
            }
        }
    }

    /**
     * Changes state before the call: the count moves by one but never below zero. If the call
     * throws anything, the whole stream snapshot taken before the change is restored.
     */
    fun toggleReaction() {
        val wasReacted = stream.myReaction.isNotBlank()
        val previous = stream
        stream = stream.copy(
            myReaction = if (wasReacted) "" else "like",
            reactionCount = (stream.reactionCount + if (wasReacted) -1 else 1).coerceAtLeast(0L),
        )
        scope.launch {
            try {
                if (wasReacted) {
                    api.removeStreamReaction(streamId).requireData()
                } else {
                    api.reactStream(streamId, StreamReactionRequest("like")).requireData()
                }
            } catch (_: Throwable) {
                stream = previous
            }
        }
    }

    /**
     * Only one gift request runs at a time. On success the balance is pushed to the controller
     * too, giftsReceived never goes down, and any message in the response is added to chat.
     */
    fun sendGift(item: StreamGiftItem) {
        if (isGiftSending) return
        isGiftSending = true
        scope.launch {
            runCatching {
                api.sendShopGift(
                    streamId,
                    SendShopGiftRequest(item.code),
                ).requireData()
            }.onSuccess { response ->
                coinBalance = response.balance
                container.setCoinBalance(response.balance)
                stream = stream.copy(giftsReceived = maxOf(stream.giftsReceived, response.streamGifts))
                response.message?.let {
                    chatItems = LiveChatItems.addChatItem(chatItems, LiveStreamMessageItem(it.withSafeFields()))
                }
            }.onFailure {
                // Three known API error codes get their own text. Any other code, or an error that
                // is not an ApiException, uses the generic user-facing message.
                val text = when ((it as? ApiException)?.code) {
                    "insufficient_coins" -> strings.container.pickByLanguage(
                        "Недостаточно коинов",
                        "Not enough coins",
                        "Nicht genug Coins",
                    )
                    "stream_not_live" -> strings.container.pickByLanguage(
                        "Эфир уже завершён",
                        "The stream has already ended",
                        "Der Stream ist beendet",
                    )
                    "unknown_gift" -> strings.container.pickByLanguage(
                        "Этого подарка больше нет",
                        "This gift is no longer available",
                        "Dieses Geschenk gibt es nicht mehr",
                    )
                    else -> it.userFacingMessage(strings.container.language)
                }
                container.showToast(text)
            }
            isGiftSending = false
        }
    }

    fun deleteChatMessage(message: LiveStreamChatMessage) {
        // A blank source counts as "pickle" when choosing the toast, and every other source gets
        // the hidden-in-both wording. The matching local lines are removed only after the server
        // call succeeds.
        val source = message.source.ifBlank { "pickle" }
        val toast = when (source) {
            "pickle" -> strings.container.pickByLanguage(
                "Сообщение удалено",
                "Message deleted",
                "Nachricht gelöscht",
            )
            else -> strings.container.pickByLanguage(
                "Сообщение скрыто в Pickle и OBS",
                "Message hidden in Pickle and OBS",
                "Nachricht in Pickle und OBS verborgen",
            )
        }
        launchAction(toast) {
            api.hideStreamChatLine(
                streamId,
                HideChatLineRequest(message.source, message.externalMessageId),
            ).requireSuccess()
            chatItems = LiveChatItems.removeMatchingLines(
                chatItems,
                message.source,
                message.externalMessageId,
            )
        }
    }

    /**
     * The request sends "pickle" for a blank source. After success, the local pinned state is set
     * using the message's own source value.
     */
    fun pinMessage(message: LiveStreamChatMessage) {
        scope.launch {
            runCatching {
                api.pinStreamChat(
                    streamId,
                    PinStreamChatRequest(
                        source = message.source.ifBlank { "pickle" },
                        externalMessageId = message.externalMessageId,
                    ),
                ).requireSuccess()
            }.onSuccess { chatItems = LiveChatItems.setPinnedState(chatItems, message.source, message.externalMessageId) }
                .onFailure { container.showToast(it.userFacingMessage(strings.container.language)) }
        }
    }

    /**
     * Nothing changes before the call. The target state is read first and written to the stream
     * only after the server accepts it, and failures show a toast.
     */
    fun toggleReminder() {
        val shouldRemind = !stream.reminded
        scope.launch {
            runCatching {
                if (shouldRemind) {
                    api.remindStream(streamId).requireData()
                } else {
                    api.unremindStream(streamId).requireData()
                }
            }.onSuccess {
                stream = stream.copy(reminded = shouldRemind)
            }.onFailure {
                container.showToast(it.userFacingMessage(strings.container.language))
            }
        }
    }

    fun followAuthor() {
        val feed = container.postFeed
        feed.toggleFollow(stream.authorUserId)
        // The stream's flag from when it opened takes the new state too, so isFollowed turns with the click.
        stream = stream.copy(isFollowingAuthor = feed.isFollowing(stream.authorUserId))
    }

    /**
     * The duration is passed through as given and may be null.
     */
    fun muteViewer(viewer: String, duration: Long?) {
        launchAction(
            strings.container.pickByLanguage(
                "Зритель замучен",
                "The viewer is muted",
                "Zuschauer stummgeschaltet",
            )
        ) {
            api.muteStreamChat(streamId, MuteChatRequest(viewer, "", duration)).requireSuccess()
        }
    }

    fun kickViewer(viewer: String) {
        launchAction(
            strings.container.pickByLanguage(
                "Зритель убран с эфира",
                "The viewer was removed",
                "Zuschauer entfernt",
            )
        ) {
            api.kickStreamViewer(streamId, StreamUserActionRequest(viewer)).requireSuccess()
        }
    }

    fun blockViewer(viewer: String) {
        launchAction(
            strings.container.pickByLanguage(
                "Зритель заблокирован на твоих эфирах",
                "The viewer is blocked from your streams",
                "Zuschauer von deinen Streams ausgeschlossen",
            )
        ) {
            api.blockStreamViewer(streamId, StreamUserActionRequest(viewer)).requireSuccess()
        }
    }

    /**
     * After the server call succeeds, the user's lines are removed locally, the same removal a
     * ChatBulkDeleted event performs.
     */
    fun deleteChatByUser(viewer: String) {
        launchAction(
            strings.container.pickByLanguage(
                "Сообщения удалены",
                "Messages deleted",
                "Nachrichten gelöscht",
            )
        ) {
            api.deleteStreamChatByUser(
                streamId,
                viewer,
                DeleteChatByUserRequest(),
            ).requireData()
            chatItems = LiveChatItems.removeByAuthor(chatItems, viewer)
        }
    }

    /**
     * Shared wrapper for moderation calls: if the block completes, the given toast is shown; if it
     * throws, the error's user-facing message is shown instead.
     */
    private fun launchAction(toast: String, block: suspend () -> Unit) {
        scope.launch {
            runCatching { block() }
                .onSuccess { container.showToast(toast) }
                .onFailure { container.showToast(it.userFacingMessage(strings.container.language)) }
        }
    }

    fun updateChatDraft(value: String) {
        // Any input beyond 126 characters is silently cut off.
        chatDraft = value.take(126)
    }

    /**
     * Ignored until the gift shop has loaded a balance, so the field stays null until then.
     */
    fun updateCoinBalance(balance: Int) {
        if (coinBalance != null) {
            coinBalance = balance
        }
    }
}
