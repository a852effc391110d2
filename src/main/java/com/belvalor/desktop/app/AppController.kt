/*
 * Coordinates the desktop app's screen controllers and turns global hotkeys, API messages and
 * connection status changes into toasts, system notifications or config updates. It builds the
 * controllers it owns once, from the shared container, and passes them its own showApiMessage as
 * their message callback. Toasts and announcements are first written to the local store by
 * ShownMessagePersister and only then shown. publishFeedSnapshot and renderState read the
 * controllers' current state into immutable snapshots for the UI, so they should be called again
 * after any change. The coroutine scope passed in runs the status timers, hotkey actions and
 * persistence writes.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.shared.domain.model.Hashtag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

/**
 * Properties are initialised top to bottom, so each controller below can use the ones declared
 * before it.
 */
internal class AppController(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val navigator: DesktopNavigator,
    private val screenshotter: Screenshotter,
    private val clipboard: ClipboardWriter,
    private val hotkeyManager: HotkeyManager,
    private val messenger: DesktopMessenger,
    private val formatThreadTime: (Long) -> String,
    private val formatTimestamp: (Long) -> String,
    val showWindow: () -> Unit,
    val voiceController: VoiceController,
    val overlayController: OverlayController,
    val callController: CallController,
    val incomingCallController: IncomingCallController,
    val hintsController: HintsController,
) {
    // Действие закрытия текущего экрана чата.
    val onCloseAction = androidx.compose.runtime.mutableStateOf<(() -> Unit)?>(null)

    // Пока окно показано, статусы идут тостом, иначе — системным уведомлением.
    var isWindowVisible: Boolean = true

    init {
        // Отчёт о работе переходного окна — текстом в буфер обмена.
        hotkeyManager.setOnPassThroughReport { report -> clipboard.writeText(report) }
    }

    // Один экземпляр экранных контроллеров на приложение.
    val recordingController = RecordingController(
        container.voicePlayback, container.voiceTranscription, container.mediaCache, container.localStore,
        container.aliceWakeWord, container.localize,
        onMessage = ::showApiMessage, itemKey = { it.message.id },
    )
    val historyController = HistoryController(container.localStore)
    val feedPagerController = FeedPagerController()
    val groupController = GroupController(
        container, localize = container.localize, onMessage = ::showApiMessage,
        itemKey = { it.message.id }, onStateChanged = {},
    )
    /**
     * Activation happens during construction. The persistence flag is read once from the config at
     * that moment, and later config changes do not reach it.
     */
    val communityController = CommunityController(
        container, scope, localize = container.localize,
        onMessage = ::showApiMessage, onStateChanged = {},
    ).also { it.activate(persistent = container.config.communityRecordingPersistent) }
    /**
     * The voice hotkey is passed as a lambda, so the current config value is read on each use.
     * Stopping media playback also stops the recording controller's playback.
     */
    val mediaController = MediaController(
        container, scope, localize = container.localize,
        voiceHotkey = { container.config.utilityHotkeys.voiceHotkey },
        onMessage = ::showApiMessage, onStopPlayback = { recordingController.stop() },
        onStateChanged = {},
    )

    // Голос включён, если режим голосовых сообщений — «on».
    val isVoiceEnabled: Boolean get() = container.config.voiceMessagesMode == "on"

    /**
     * The voice flag, the feed limit and the clock are all providers, so the cloud reads live
     * values rather than the values that held at construction.
     */
    val hashtagCloud = HashtagCloudController(
        container.localStore, voiceEnabledProvider = { isVoiceEnabled },
        feedLimit = { container.config.maxFeedMessages },
        onMessage = ::showApiMessage, clock = { System.currentTimeMillis() },
    )

    // Отметки личного счётчика коллекций.
    val collectionMarks = CollectionMarksController()

    // Статус соединения в шапке; гаснет спустя паузу.
    var connectionStatus by mutableStateOf<String?>(null)
        private set
    /**
     * A generation counter for updateStatus. Each call bumps it, and a pending clear only fires if
     * the counter has not moved since that call.
     */
    var statusId = 0
        private set

    /**
     * Обновляет статус соединения и гасит его спустя паузу — но только если
     * за это время не пришёл новый статус.
     */
    fun updateStatus(status: String?) {
        // A worked example: status A is set at t=0 and gets id 1; status B is set at t=1s and gets
        // id 2. At t=3.5s A's timer sees 1 ≠ 2 and keeps B on screen, and B is cleared at t=4.5s.
        // Passing null also bumps the counter and cancels pending clears in effect.
        connectionStatus = status
        statusId += 1
        val id = statusId
        scope.launch {
            delay(3500L)
            if (id == statusId) connectionStatus = null
        }
    }

    /**
     * Fire-and-forget: the block runs in the controller's scope, and its failure or cancellation
     * follows that scope.
     */
    fun launchTask(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    // Действия глобальных горячих клавиш по их коду.
    fun onHotkey(action: Int) {
        // Each hotkey action runs in its own coroutine. return@launch ends only that action
        // silently, and codes not listed here do nothing.
        scope.launch {
            when (action) {
                1 -> {
                    showWindow()
                    voiceController.focusInput()
                }
                2 -> {
                    // A null result means the toggle did not happen, so no status is shown.
                    val micOn = voiceController.toggleMicrophone() ?: return@launch
                    showStatus(
                        if (micOn) container.localize.text("Микрофон включён", "Microphone on", "Mikrofon an")
                        else container.localize.text("Микрофон выключен", "Microphone off", "Mikrofon aus"),
                    )
                }
                3 -> {
                    // The state is captured before toggling so the branch can tell a stop from a
                    // start. If recording is off both before and after, the toggle failed, and
                    // lastError is shown; when that is null too, nothing is shown.
                    val wasRecording = recordingController.isRecording
                    recordingController.toggleRecording()
                    val text = if (wasRecording) {
                        container.localize.text("Запись сохранена", "Recording saved", "Aufnahme gespeichert")
                    } else if (recordingController.isRecording) {
                        container.localize.text("Запись началась", "Recording started", "Aufnahme gestartet")
                    } else {
                        recordingController.lastError ?: return@launch
                    }
                    showStatus(text)
                }
                4 -> {
                    // Pause only applies while recording. The text is chosen from the state after
                    // the toggle.
                    if (!recordingController.isRecording) return@launch
                    recordingController.togglePause()
                    showStatus(
                        if (recordingController.state == RecordingState.Paused) {
                            container.localize.text("Запись на паузе", "Recording paused", "Aufnahme pausiert")
                        } else {
                            container.localize.text("Запись продолжается", "Recording resumed", "Aufnahme läuft weiter")
                        },
                    )
                }
                5 -> overlayController.toggle()
                6 -> {
                    // Click-through is only toggled while the overlay is visible. The status
                    // reports the new mode.
                    if (!overlayController.isVisible) return@launch
                    overlayController.toggleClickThrough()
                    showStatus(
                        if (overlayController.isClickThrough) {
                            container.localize.text(
                                "Чат пропускает мышь в игру. Ctrl+Alt+L, чтобы вернуть",
                                "The chat lets the mouse through to the game. Ctrl+Alt+L to take it back",
                                "Der Chat lässt die Maus zum Spiel durch. Strg+Alt+L zum Zurückholen",
                            )
                        } else {
                            container.localize.text(
                                "Чат снова можно нажимать",
                                "The chat can be clicked again",
                                "Der Chat ist wieder anklickbar",
                            )
                        },
                    )
                }
                7 -> {
                    showStatus(
                        if (voiceController.chatReader.toggle()) {
                            container.localize.text("Озвучка чата включена", "Chat voice on", "Chat-Vorlesen an")
                        } else {
                            container.localize.text("Озвучка чата выключена", "Chat voice off", "Chat-Vorlesen aus")
                        },
                    )
                }
                // Runs as a callback. A missing file means failure, and a null error leaves only
                // the prefix.
                8 -> screenshotter.capture { file: File?, error: String? ->
                    val text = if (file != null) {
                        container.localize.text("Скриншот сохранён: ", "Screenshot saved: ", "Screenshot gespeichert: ") + file.name
                    } else {
                        container.localize.text(
                            "Скриншот не получился: ",
                            "The screenshot failed: ",
                            "Screenshot fehlgeschlagen: ",
                        ) + (error ?: "")
                    }
                    showStatus(text)
                }
                // Ignored outside a call. A false result from the microphone toggle is shown as a
                // moderator mute; otherwise the text follows isMicMuted after the toggle.
                10 -> if (callController.state.isInCall) {
                    if (!callController.toggleMicrophone()) {
                        showStatus(
                            container.localize.text(
                                "Микрофон выключил модератор",
                                "A moderator turned your microphone off",
                                "Ein Moderator hat dein Mikrofon ausgeschaltet",
                            ),
                        )
                    } else {
                        showStatus(
                            if (callController.state.isMicMuted) {
                                container.localize.text("Микрофон выключен", "Microphone off", "Mikrofon aus")
                            } else {
                                container.localize.text("Микрофон включён", "Microphone on", "Mikrofon an")
                            },
                        )
                    }
                }
                11 -> if (callController.state.isInCall) {
                    callController.toggleSound()
                    showStatus(
                        if (callController.state.isSoundMuted) {
                            container.localize.text("Звук выключен", "Sound off", "Ton aus")
                        } else {
                            container.localize.text("Звук включён", "Sound on", "Ton an")
                        },
                    )
                }
                // Accepts only when there is an incoming call to accept.
                12 -> if (incomingCallController.state.incoming != null) {
                    incomingCallController.accept()
                }
                // Priority: an incoming call is declined first. With no outgoing, waiting or
                // connecting call, an active call is hung up. In any other case the pending call
                // is cancelled.
                13 -> {
                    val calls = incomingCallController.state
                    if (calls.incoming != null) {
                        incomingCallController.decline()
                    } else if (calls.outgoing == null && calls.waiting == null && !callController.state.isConnecting) {
                        if (callController.state.isInCall) callController.hangUp()
                    } else {
                        incomingCallController.cancel()
                    }
                }
                14 -> hintsController.toggle()
                else -> Unit
            }
        }
    }

    private fun showStatus(text: String) {
        // The notification always uses a fixed title, and the status text becomes its body.
        if (isWindowVisible) toast(text) else messenger.showNotification("Chatterbox", text)
    }

    /**
     * Отметки прослушивания и расшифровки поверх загруженных сообщений.
     * Пометка прослушанным сбрасывается, если фрагмент менялся.
     */
    fun activityMarks(messages: List<FeedMessageState>): Map<String, com.belvalor.desktop.app.feed.MessageMarks> {
        // Maps message id to stored fingerprint, only for entries that have an active listener.
        val listened = container.localStore.listenedFragmentsBlocking().entries
            .mapNotNull { (messageId, stored) -> stored.activeListenerUserId?.let { messageId to stored.fingerprint } }
            .toMap()
        // Keyed by fingerprint. If two stored entries share a fingerprint, the later one
        // overwrites the earlier.
        val decoded = container.localStore.decodedFragmentsBlocking().values.associate {
            it.activeFingerprint to it.listenedPreviewCount
        }
        return messages.associate { state ->
            val id = state.message.id
            // The listened mark survives only while the fingerprint is unchanged. If the stored
            // fingerprint is "a1" and the message now gives "b2", listened is false; with no
            // decoded entry for "b2", decodedCount is 0.
            val fp = com.belvalor.desktop.app.feed.fragmentFingerprint(state.message)
            id to com.belvalor.desktop.app.feed.MessageMarks(
                listened = listened[id] == fp,
                decodedCount = decoded[fp] ?: 0,
            )
        }
    }

    // Компоновка ленты; переключение показываем тостом.
    val feedLayoutController = FeedLayoutController(
        container.localStore, container.localize, showToastMessage = ::toast,
    )

    /** Тосты, показываемые поверх окна. */
    val toastState: StateFlow<List<ToastNotification>> = container.toastMessages
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * toast and showApiMessage both go through this property, so neither may run from an
     * initializer that comes before it.
     */
    private val shownMessagePersister = ShownMessagePersister(scope, container.localStore)

    /** Доставляет сообщение об ошибке API тостом или уведомлением. */
    fun showApiMessage(message: TtsMessage?) {
        // A null result from resolve means there is nothing to deliver. The persist step only
        // stores the message; its emit callback does nothing, and display happens on the next
        // line.
        val effect = ApiMessageDelivery.resolve(message, isVoiceEnabled) ?: return
        effect.persist?.let { shownMessagePersister.persistAndThenOrEmit(it) {} }
        // Toast text takes precedence. Without it the body goes out as a system notification.
        if (effect.toastText != null) toast(effect.toastText) else messenger.notify(effect.notificationBody)
    }

    fun toast(text: String) {
        val toast = ToastNotification(text = text)
        // A ToastNotification is always persisted first, so the UI bus shows it only after the
        // store append has finished.
        shownMessagePersister.persistAndThenOrEmit(toast) { container.uiBus.showToast(text) }
        // The clear is scheduled by the toast's id, so it removes this toast only.
        scope.launch { clearToastAfterDelay(toast.id) }
    }

    /**
     * Returns null when no configured avatar has this id.
     */
    private fun urlForAvatarId(avatarId: String?): String? =
        container.config.avatars.firstOrNull { it.id == avatarId }?.url

    fun toggleTheme() {
        // The cycle is dark → light → system → dark. Any other stored value restarts at dark.
        val next = when (container.config.theme) {
            "dark" -> "light"
            "light" -> "system"
            else -> "dark"
        }
        container.updateConfig(container.config.copy(theme = next))
    }

    // Чередование настроек вида и звука по группам быстрых действий.
    fun cycleViewPreset(forward: Boolean = true) {
        // The config is read once here, and every action below copies from this snapshot.
        val cfg = container.config
        val themes = listOf("light", "gentle", "ocean", "forest", "dark")
        val voiceEndpoints = listOf(null, "ai", "liza")
        // Without TTS support the cycle skips "liza". A stored "liza" is then not in the list and
        // resets to null, the default.
        val availableVoiceEndpoints = if (voiceTtsSupported()) voiceEndpoints
            else listOf(null, "ai")
        // Группа «звук»: всё, что касается содержания и громкости голосовых оповещений.
        val groups = listOf(
            listOf<() -> Unit>(
                { container.updateConfig(cfg.copy(language = if (cfg.language == "ru") "en" else if (cfg.language == "en") "de" else "ru")) },
                { container.updateConfig(cfg.copy(theme = if (cfg.theme in themes) themes[(themes.indexOf(cfg.theme) + 1) % themes.size] else "dark")) },
                { container.updateConfig(cfg.copy(messageViewMode = if (cfg.messageViewMode == "fragments") "full" else "fragments")) },
                { feedLayoutController.cycle() },
                { container.updateConfig(cfg.copy(offlineMode = !cfg.offlineMode)) },
                { container.updateConfig(cfg.copy(feedSoundsMode = if (cfg.feedSoundsMode == 0) 1 else 0)) },
            ),
            listOf(
                { container.updateConfig(cfg.copy(voiceMessagesMode = if (cfg.voiceMessagesMode == "off") "on" else "off")) },
                { container.updateConfig(cfg.copy(voiceMessagesEndpoint = if (cfg.voiceMessagesEndpoint in availableVoiceEndpoints) availableVoiceEndpoints[(availableVoiceEndpoints.indexOf(cfg.voiceMessagesEndpoint) + 1) % availableVoiceEndpoints.size] else null)) },
                { container.updateConfig(cfg.copy(interlocutorSignalsOn = !cfg.interlocutorSignalsOn)) },
                { toggleInterlocutor(showInTitle = true) },
                { toggleInterlocutor(showInTitle = false) },
                { container.updateConfig(cfg.copy(interlocutorVolume = cycleInterlocutorVolume(cfg.interlocutorVolume))) },
                { container.updateConfig(cfg.copy(interlocutorMinGapSec = cycleInterlocutorGap(cfg.interlocutorMinGapSec))) },
                { container.updateConfig(cfg.copy(interlocutorUncommented = !cfg.interlocutorUncommented)) },
                {
                    // Flips the crash label for this utterance model to the opposite of its
                    // current state.
                    container.updateConfig(
                        cfg.copy(
                            interlocutorCrashesLabeled = cfg.interlocutorCrashesLabeled.withUtterance(
                                model = AliceUtterance.LABEL_AS_CRASH,
                                enabled = !AliceUtterance.isLabeledAsCrash(cfg.interlocutorCrashesLabeled),
                            ),
                        ),
                    )
                },
                {
                    // The same flip, for the crash-noise model.
                    container.updateConfig(
                        cfg.copy(
                            interlocutorCrashesLabeled = cfg.interlocutorCrashesLabeled.withUtterance(
                                model = AliceUtterance.LABEL_AS_CRASH_NOISE,
                                enabled = !AliceUtterance.isCrashNoiseLabeled(cfg.interlocutorCrashesLabeled),
                            ),
                        ),
                    )
                },
            ),
        )
        val group = groups.firstOrNull { action -> action in cfg.quickActions } ?: cfg.quickActions
        val action = group.ifEmpty { groups.flatten() }.elementAtOrNull(
            if (forward) 0 else group.lastIndex.coerceAtLeast(0),
        )
        // When no action is found, nothing changes.
        action?.invoke()
    }

    /** Доступность голосов определяется платформенным флагом конфига. */
    private fun voiceTtsSupported(): Boolean =
        fromConfigJson(com.belvalor.desktop.app.Platform.configJson).platform == "android"

    // Закрыть текущий экран чата (возврат «назад») с сохранением подключения.
    fun closeChat() = BackIntent.closeChat(container.navigation)

    // Восстановление после перезапуска: пересобрать биндинги из сохранённого
    // конфига и синхронизироваться с сервером.
    fun init() {
        // Hotkey bindings are rebuilt from the saved config before the server sync starts.
        container.hotkeys.rebuild(container.config.utilityHotkeys)
        SyncController(container, scope, showApiMessage = ::showApiMessage).syncInit()
    }

    /**
     * Only these three fields are overridden; the rest of base passes through unchanged.
     */
    fun renderState(base: com.belvalor.shared.system.runtime.RenderState): com.belvalor.shared.system.runtime.RenderState =
        base.copy(
            groupChat = groupController.groupChatState(),
            community = communityController.communityState(),
            playback = recordingController.playbackState(),
        )

    /**
     * Собирает снимок композиции ленты из контроллеров и отдаёт в [onSnapshot].
     */
    fun publishFeedSnapshot(
        feedState: FeedScreenState,
        navigation: com.belvalor.shared.system.navigation.NavigationState,
        onSnapshot: (com.belvalor.shared.system.feed.FeedSnapshot) -> Unit,
    ) {
        // The config is read once, so the whole snapshot is built from one consistent config.
        val cfg = container.config
        val messages = feedState.items.map { item ->
            FeedSnapshotMessage(
                id = item.message.id,
                content = item.message.content,
                decodedText = item.message.decodedText,
                author = item.message.userName,
                timeLabel = formatTimestamp(item.message.createdAt),
                kind = kindOf(item.message),
                isOwn = item.message.isMine,
                isRead = item.message.isRead,
                isListened = item.isListened || item.message.isMine,
                avatarUrl = urlForAvatarId(item.message.avatarId),
                previewText = item.message.decodedText ?: if (cfg.messageViewMode == "fragments") {
                    // In fragments mode with no decoded text, the preview is the content decoded
                    // from Base64 as UTF-8 and cut to 20 characters. In full mode the raw content
                    // is shown.
                    android.util.Base64.decode(item.message.content, android.util.Base64.DEFAULT)
                        .toString(Charsets.UTF_8).take(20)
                } else {
                    item.message.content
                },
                createdAt = item.message.createdAt,
                replyToId = item.replyTo?.id ?: item.message.replyToMessageId,
            )
        }
        // Хэштеги сообщения — от самых используемых.
        val hashtagGroups = feedState.items.associate { item ->
            val hashtags = item.message.hashtags?.takeIf { it.isNotEmpty() }?.sortedByDescending(Hashtag::uses)
            // Messages with no hashtags, or an empty list, map to null. The others are sorted by
            // uses, highest first.
            item.message.id to hashtags
        }
        // Navigation maps to "home", "settings" or "chat"; every other state counts as chat.
        onSnapshot(FeedSnapshot(
            screen = when (navigation) {
                is com.belvalor.shared.system.navigation.AppNavigationState.Home -> "home"
                is com.belvalor.shared.system.navigation.AppNavigationState.Settings -> "settings"
                else -> "chat"
            },
            isAuthorized = container.apiClient.authSession.value is com.belvalor.shared.system.auth.AuthSession.Authorized,
            connectionStatus = connectionStatus,
            viewMode = cfg.messageViewMode,
            feedLayout = feedLayoutController.layout,
            playback = messages.firstNotNullOfOrNull { message ->
                if (container.mediaCache.status(message.id) == com.belvalor.shared.system.media.AudioCacheStatus.Downloading) {
                    // Messages are scanned in feed order, and the first one that is downloading or
                    // actively playing wins, so an earlier downloading message hides a later
                    // playing one.
                    FeedSnapshotPlayback(message.id, PlaybackStatus.LOADING, 0L, null, null)
                } else {
                    val playback = container.voicePlayback
                    when {
                        // Only the message currently loaded in the player can report progress. It
                        // needs a positive duration and an active player; inactive playback is
                        // omitted.
                        playback.currentMessageId != message.id -> null
                        playback.durationMs <= 0 || !playback.isActive -> null
                        else -> FeedSnapshotPlayback(
                            messageId = message.id,
                            status = if (playback.isPlaying) PlaybackStatus.PLAYING else PlaybackStatus.PAUSED,
                            positionMs = playback.positionMs,
                            durationMs = playback.durationMs,
                            overlay = null,
                        )
                    }
                }
            },
            hasCollectionBadge = communityController.communityState().isActive ||
                recordingController.playbackState().let {
                    // The badge shows while a community is active, or while recording playback is
                    // active, buffering or holding a recorded message.
                    it.isActive || it.isBuffering || it.recordedMessageId != null
                },
            messages = messages,
            hashtagGroups = hashtagGroups,
            listenQueueCount = com.belvalor.shared.system.runtime.resolveListenQueue(messages, cfg.voiceMessagesMode).size,
        ))
    }

}

/**
 * Writes shown toasts and announcements to the local store before the caller's emit runs.
 */
private class ShownMessagePersister(private val scope: CoroutineScope, private val localStore: com.belvalor.shared.system.store.LocalStore) {
    fun persistAndThenOrEmit(message: TtsMessage, emit: () -> Unit) {
        // Stored ids carry a kind prefix, so a toast and an announcement with the same id do not
        // collide. Both are stored with the "warning" level.
        val toAppend = when (message) {
            is ToastNotification -> StoredShownMessage.Toast("toast:" + message.id, message.text, message.createdAt, "warning")
            is AnnouncementMessage -> StoredShownMessage.Announcement("announcement:" + message.id, message.text, message.createdAt, "warning")
            else -> null
        }
        // Message types that are not stored are emitted at once, on the caller's thread.
        if (toAppend == null) { emit(); return }
        // Stored types are emitted inside the coroutine after the append finishes, so emit runs
        // later and not on the caller's thread.
        scope.launch {
            localStore.appendShownMessage(toAppend)
            emit()
        }
    }
}
