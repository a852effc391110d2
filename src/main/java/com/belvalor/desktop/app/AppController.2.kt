/*
 * Holds the signed-in user's shared app state and wires the feature components together. The
 * constructor builds each view model and controller with a reference back to this controller and
 * the shared scope. It also connects the call manager and starts a push-to-talk poller.
 * loadHomeData starts background work and seed loads after login, and stopAll tears that work
 * down. Navigation is a single route plus a back stack, changed only through navigate,
 * replaceRoute and goBack. Network loads run as coroutines wrapped in runCatching: on success they
 * write Compose state, and on failure they leave the old value in place.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.belvalor.desktop.app.overlay.AvatarEditorState
import com.belvalor.desktop.app.call.CallManager
import com.belvalor.desktop.app.call.TalkKeyRegistry
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.HomeTab
import com.belvalor.desktop.app.chat.MessagesViewModel
import com.belvalor.desktop.app.f.LeaderboardViewModel
import com.belvalor.desktop.app.moderation.ModerationViewModel
import com.belvalor.desktop.app.notifications.NotificationViewModel
import com.belvalor.desktop.app.h.ProgressionViewModel
import com.belvalor.desktop.app.recording.RecordingController
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.app.search.SearchViewModel
import com.belvalor.desktop.app.servers.ContentKind
import com.belvalor.desktop.app.servers.MinecraftSessionManager
import com.belvalor.desktop.app.servers.ServersViewModel
import com.belvalor.desktop.app.shop.StoreViewModel
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.desktop.app.stream.StreamViewModel
import com.belvalor.desktop.media.VoicePlayer
import com.belvalor.desktop.media.rtc.AudioChoice
import com.belvalor.desktop.media.rtc.AudioProcessingPresets
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.StickerCache
import com.belvalor.desktop.ui.connect.CallUi
import com.belvalor.desktop.ui.connect.VoiceSpeakingIndicator
import com.belvalor.desktop.overlay.OverlayState
import com.belvalor.desktop.ui.settings.SettingsSection
import com.belvalor.desktop.ui.stream.AppSection
import com.belvalor.shared.data.achievements.TitleCatalog
import com.belvalor.shared.data.network.AnnouncementDto
import com.belvalor.shared.data.network.ShareEventRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.Hashtag
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.shared.domain.model.withSafeCollections
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Most public fields are backed by mutableStateOf, so composables that read them recompose when
 * they change. Fields with private setters change only through the methods below.
 */
class AppController(
    val container: AppViewModel,
    private val scope: CoroutineScope,
    initialUser: UserProfile,
) {
    /**
     * Only onProfileLoaded replaces this value. The lambdas handed to components read user.userId
     * when they are called, so they see the new id after a profile refresh.
     */
    var user by mutableStateOf(initialUser); private set
    /**
     * PostFeed receives lambdas rather than values, so it reads the current user id and language
     * each time it needs them. Passing ::alert routes its messages through the same
     * toast-or-notification choice as hotkeys.
     */
    val postFeed = PostFeed(container.apiClient, scope, { user.userId }, ::alert, { container.language })
    val chat = MessagesViewModel(this, scope)
    /**
     * The audio lambda re-reads settings each time the call controller asks for it, so changes to
     * input, output and noise level apply without rebuilding the controller. The speaking callback
     * shows a toast only when describe returns text for that id.
     */
    val call = VoiceCallController(
        container.apiClient, scope,
        {
            AudioChoice(
                container.settingsStore.settings.callInput,
                container.settingsStore.settings.callOutput,
                AudioProcessingPresets.normalize(container.settingsStore.settings.noiseLevel),
            )
        },
        { id -> VoiceSpeakingIndicator.describe(this, id)?.let { showToast(it) } },
    )

    // Incoming calls counted since the last reset.
    var pendingCalls by mutableStateOf(0)
        private set
    /**
     * connect() runs during construction, so the manager is live as soon as the controller exists.
     * An end-of-call toast appears only when callEndMessage returns text. The third callback
     * raises pendingCalls only for incoming calls; outgoing ones leave it unchanged.
     */
    val calling = CallManager(
        container.apiClient, scope, call, { user.userId },
        { outcome -> CallUi.callEndMessage(this, outcome)?.let { msg -> showToast(msg) } },
        { incoming -> if (incoming) pendingCalls++ },
    ).also { it.connect() }
    /**
     * Properties initialise in declaration order, and these components receive this while
     * properties declared further down are still unset. Their constructors must therefore not read
     * anything declared below them.
     */
    val servers = ServersViewModel(this, scope)
    val sessionManager = MinecraftSessionManager(this, scope)
    val studio = StreamViewModel(this, scope)
    val recorder = RecordingController(this, scope)
    val chatOverlay = AvatarEditorState(this)
    val overlay = OverlayState(this)
    /**
     * startRecording switches this to Record.
     */
    var mode by mutableStateOf(AppSection.Live)
    val notifications = NotificationViewModel(this, scope)
    val store = StoreViewModel(this, scope)
    val leaderboard = LeaderboardViewModel(this, scope)
    val progression = ProgressionViewModel(this, scope)
    val search = SearchViewModel(this, scope)
    val moderation = ModerationViewModel(this, scope)
    val eventHandler = EventHandler(this, scope)

    // While true, alerts show as in-app toasts; otherwise as system notifications.
    var isWindowVisible by mutableStateOf(true)
    /**
     * There is at most one live session at a time. watchStream stops the previous session before
     * replacing it, and closeStream stops and clears it.
     */
    var liveSession by mutableStateOf<LiveStreamViewModel?>(null); private set
    var pendingPost by mutableStateOf<Tab?>(null)
    var isLoading by mutableStateOf(false)

    /**
     * Starts at Home with an empty back stack, so canGoBack is false until the first navigate.
     */
    var route: AppDestination by mutableStateOf<AppDestination>(AppDestination.HomeDestination)
        private set
    /**
     * The last element is the most recent previous route. Duplicates are allowed: going Home to
     * Profile to Home leaves [Home, Profile].
     */
    private val backStack = ArrayDeque<AppDestination>()
    /**
     * Every route change resets this to null, so a selection never carries over to another screen.
     */
    var selectedItemId by mutableStateOf<Long?>(null)
        private set
    var query by mutableStateOf<String?>(null)

    var toast by mutableStateOf<String?>(null)
        private set
    /**
     * Stays null until the first wallet load succeeds. It is written by loadSidebarData,
     * refreshWallet, updateBadge and setCoinBalance.
     */
    var walletCoins by mutableStateOf<Int?>(null)
        private set
    var hashtags by mutableStateOf<List<Hashtag>>(emptyList())
        private set
    var announcement by mutableStateOf<AnnouncementDto?>(null); private set
    var onlineFriends by mutableStateOf<List<UserProfile>>(emptyList())
        private set
    var friendStatuses by mutableStateOf<List<FriendStatus>>(emptyList())
        private set
    var liveStreams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    /**
     * Only resetToHome changes this, adding one each time, so readers can treat any new value as a
     * signal to refresh.
     */
    var recordsRev by mutableStateOf(0)
        private set
    /**
     * addAttachments appends to this list and keeps duplicates.
     */
    var attachments by mutableStateOf<List<File>>(emptyList())

    // Lets a toast's auto-clear skip when a newer toast replaced it.
    private var toastSerial: Int = 0
    val gamePresence = GamePresenceController(this, scope)
    val screenshots = ScreenshotController(this, scope)

    var onCloseAction: () -> Unit = {}
    var isPoppedOut by mutableStateOf(false)
    var notificationCount by mutableStateOf(0)
        private set
    var isDeafened by mutableStateOf(false)
    /**
     * Because the check is != false, a missing (null) setting counts as enabled.
     */
    var isHotkeysEnabled by mutableStateOf(container.settingsStore.settings.globalHotkeys != false)
    var isSearchOpen by mutableStateOf(false)
    var hotkeysActive by mutableStateOf(false)
    var exitPromptVisible by mutableStateOf(false)

    // Raises the main window; MainKt hands it in through setShowWindow.
    private var showWindow: () -> Unit = {}

    // Push-to-talk poller: while in a call with push-to-talk on, the mic follows the talk key.
    private val pushToTalkJob = scope.launch {
        // null means no key state has been applied yet. It is reset to null whenever push-to-talk
        // is off or there is no session, so the first poll after a call starts always calls
        // setMuted once.
        var held: Boolean? = null
        while (true) {
            delay(30)
            val s = container.settingsStore.settings
            if (s.pushToTalk == true && call.state.hasSession) {
                // 192 is the default talk key
                val nowHeld = TalkKeyRegistry.isKeyDown(s.talkKey ?: 192)
                // Only changes in the key state reach setMuted, so the call is made on transitions
                // rather than every 30 ms.
                if (nowHeld != held) {
                    call.setMuted(nowHeld)
                    held = nowHeld
                }
            } else {
                held = null
            }
        }
    }

    /**
     * An exact, case-sensitive match on the two role strings; any other value returns false.
     */
    fun canModerate(): Boolean = user.role == "admin" || user.role == "moderator"

    // Direct chats mark messages read only while one of the app's windows has focus.
    val isWindowFocused: Boolean
        get() = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow != null

    // Whether the chat's socket is connected.
    fun isRealtime(): Boolean = chat.getConnection().connected.value

    /**
     * replaceRoute clears the back history, so Back cannot return to the screen that started
     * recording.
     */
    fun startRecording() {
        mode = AppSection.Record
        replaceRoute(AppDestination.StudioDestination)
    }

    fun isCallRoute(): Boolean = route is AppDestination.ConnectDestination

    /** Pulls the server announcement banner. */
    fun fetchAnnouncement() { scope.launch {
        runCatching { container.apiClient.api.currentAnnouncement().requireData().announcement }
            .onSuccess { announcement = it }
    } }

    fun dismissAnnouncement() {
        // The id is captured before the field is cleared. If the dismiss request fails, the error
        // is ignored and the banner stays hidden locally.
        val a = announcement ?: return
        announcement = null // optimistic, so the banner clears instantly
        scope.launch { runCatching { container.apiClient.api.dismissAnnouncement(a.id) } }
    }

    /** Starts the shared background work and seed loads after login. */
    fun loadHomeData() {
        // The synchronous starters run first, in this order. The launched refreshes then run
        // concurrently, with no ordering between them.
        gamePresence.start()
        DefaultArtCache.loadCatalog()
        StickerCache.loadPacks()
        chat.onStart()
        eventHandler.startCollecting()
        scope.launch { StickerCache.refreshPacks(container.apiClient.api) }
        postFeed.loadFeed()
        postFeed.loadFollowing()
        scope.launch { DefaultArtCache.refreshDefaults(container.apiClient.api) }
        TitleCatalog.initialize(container.apiClient.api)

        // Refresh the caller's profile; on failure the cached one stays.
        scope.launch {
            // Success goes through onProfileLoaded, which also pushes the new name, email and
            // avatar to the session.
            runCatching { container.apiClient.api.me().requireData().withSafeCollections() }
                .onSuccess { p -> onProfileLoaded(p) }
        }

        notifications.startPolling()
        progression.loadDailyRewards()
        loadSidebarData()
    }

    /** Seeds wallet, popular hashtags, friends, streams and the announcement. */
    fun loadSidebarData() {
        scope.launch {
            // Each load in this method runs independently, so one failing does not block the
            // others.
            runCatching { container.apiClient.api.wallet().requireData().coins }
                .onSuccess { walletCoins = it }
        }
        scope.launch {
            // Popular tags; tags with 0 uses are dropped.
            runCatching {
                // Results are mapped, filtered and sorted locally. For example, uses of [3, 0, 7]
                // become [7, 3].
                container.apiClient.api.hashtags("all", "popular", 6, 0)
                    .requireData().items
                    .map { it.toDomain(user.userId) }
                    .filter { it.uses > 0 }
                    .sortedByDescending { it.uses }
            }.onSuccess { hashtags = it }
        }
        loadFriends()
        loadStreams()
        fetchAnnouncement()
    }

    /** Loads online friends, then their status texts. */
    fun loadFriends() { scope.launch {
        // If the friends request fails, nothing changes and the status request is skipped.
        val friends = runCatching { container.apiClient.api.friends().requireData() }.getOrNull() ?: return@launch
        onlineFriends = friends.filter { it.isOnline }
        // Statuses are matched against the full friends list, offline friends included, and rows
        // for unknown users are dropped. For example, friends a (online) and b (offline) with
        // status rows a, b and c give onlineFriends [a] and statuses for a and b.
        runCatching { container.apiClient.api.friendStatuses().requireData() }
            .onSuccess { rows -> friendStatuses = rows.mapNotNull { s ->
                friends.firstOrNull { it.userId == s.userId }?.let { FriendStatus(it, s.text) }
            } }
    } }

    fun loadStreams() {
        scope.launch { runCatching { container.apiClient.api.streams(5).requireData() }
            .onSuccess { liveStreams = it } }
    }

    /**
     * Unlike setCoinBalance, this also pushes the balance into the open live session.
     */
    fun updateBadge(coins: Int) {
        walletCoins = coins
        liveSession?.updateCoinBalance(coins) // keep the on-air coin chip in sync
    }

    /**
     * Going to the current route is a no-op and pushes nothing, with equality decided by ==. From
     * Home, opening Profile and then Servers leaves the stack as [Home, Profile].
     */
    fun navigate(destination: AppDestination) {
        if (destination == route) return
        backStack.addLast(route)
        route = destination
        selectedItemId = null
    }

    /**
     * Clears all history, so canGoBack turns false; used for top-level jumps.
     */
    fun replaceRoute(destination: AppDestination) {
        backStack.clear()
        route = destination
        selectedItemId = null
    }

    fun canGoBack(): Boolean = backStack.isNotEmpty()

    fun goBack() {
        // With an empty stack this returns without changing the route.
        val previous = backStack.removeLastOrNull() ?: return
        route = previous
        selectedItemId = null
    }

    fun openProfile(userId: String) {
        navigate(AppDestination.ProfileDestination(userId))
    }

    /** Opens Account settings; "builder" selects the builder section, anything else the account one. */
    fun openAccountTab(section: String) {
        replaceRoute(AppDestination.SettingsDestination(
            if (section == "builder") SettingsSection.Builder else SettingsSection.Account,
        ))
    }

    /** Keeps the callback that raises the main window (hotkey 1). */
    fun setShowWindow(showWindow: () -> Unit) {
        this.showWindow = showWindow
    }

    fun onHiddenToTray() {
        // This is the only place in this class that sets the flag, and while it is false alert
        // sends system notifications instead of toasts.
        isWindowVisible = false
    }

    fun showHome() {
        replaceRoute(AppDestination.StreamsDestination)
    }

    fun leaveStream() {
        // Nothing happens while isPoppedOut is true; closeStream resets it to false.
        if (!isPoppedOut) closeStream()
    }

    /** Ctrl+K bumps the notification counter, Ctrl+N returns home. */
    fun handleShortcut(event: KeyEvent): Boolean {
        // Fires only on KeyDown with Ctrl held and Shift not held, so Ctrl+Shift+K returns false.
        // Returning true marks the event as consumed.
        if (event.type == KeyEventType.KeyDown && event.isCtrlPressed && !event.isShiftPressed) {
            return when (event.key) {
                Key.K -> {
                    notificationCount = notificationCount + 1
                    true
                }
                Key.N -> {
                    resetToHome()
                    true
                }
                else -> false
            }
        }
        return false
    }

    // Actions of the global hotkeys by their id.
    fun onHotkey(id: Int) {
        // Runs in a coroutine so actions that suspend do not block the caller. Ids not listed
        // here, such as 9, do nothing.
        scope.launch {
            when (id) {
                1 -> {
                    showWindow()
                    replaceRoute(AppDestination.ConnectDestination)
                }
                2 -> {
                    // A null result from toggleMicrophone ends the action with no alert.
                    val micOn = studio.toggleMicrophone() ?: return@launch
                    alert(
                        if (micOn) container.pickByLanguage("Микрофон включён", "Microphone on", "Mikrofon an")
                        else container.pickByLanguage("Микрофон выключен", "Microphone off", "Mikrofon aus"),
                    )
                }
                3 -> {
                    // This is read before the toggle so a stop can be told apart from a start.
                    val wasRecording = recorder.isBusy
                    recorder.toggleRecording()
                    val text = if (wasRecording) {
                        container.pickByLanguage("Запись сохранена", "Recording saved", "Aufnahme gespeichert")
                    } else if (recorder.isBusy) {
                        container.pickByLanguage("Запись началась", "Recording started", "Aufnahme gestartet")
                    } else {
                        // A toggle that neither stopped nor started recording shows the error; if
                        // there is none, no status is shown at all.
                        recorder.errorMessage ?: return@launch
                    }
                    alert(text)
                }
                4 -> {
                    // Pausing applies only to a recording in progress. Otherwise the key does
                    // nothing and no alert is shown.
                    if (!recorder.isBusy) return@launch
                    recorder.togglePause()
                    alert(
                        if (recorder.state == RecordingState.Paused) {
                            container.pickByLanguage("Запись на паузе", "Recording paused", "Aufnahme pausiert")
                        } else {
                            container.pickByLanguage("Запись продолжается", "Recording resumed", "Aufnahme läuft weiter")
                        },
                    )
                }
                5 -> chatOverlay.toggleVisible()
                6 -> {
                    // Click-through is toggled only while the chat overlay is visible, so a hidden
                    // overlay never becomes mouse-transparent.
                    if (!chatOverlay.isVisible()) return@launch
                    chatOverlay.toggleClickThrough()
                    alert(
                        if (chatOverlay.isClickThrough()) {
                            container.pickByLanguage(
                                "Чат пропускает мышь в игру. Ctrl+Alt+L, чтобы вернуть",
                                "The chat lets the mouse through to the game. Ctrl+Alt+L to take it back",
                                "Der Chat lässt die Maus zum Spiel durch. Strg+Alt+L zum Zurückholen",
                            )
                        } else {
                            container.pickByLanguage(
                                "Чат снова можно нажимать",
                                "The chat can be clicked again",
                                "Der Chat ist wieder anklickbar",
                            )
                        },
                    )
                }
                7 -> {
                    alert(
                        if (studio.alertOverlay.toggleTts()) {
                            container.pickByLanguage("Озвучка чата включена", "Chat voice on", "Chat-Vorlesen an")
                        } else {
                            container.pickByLanguage("Озвучка чата выключена", "Chat voice off", "Chat-Vorlesen aus")
                        },
                    )
                }
                // A null file reports the error text. If the error is also null, only the failure
                // prefix is shown.
                8 -> screenshots.captureScreenshot { file: File?, error: String? ->
                    val text = if (file != null) {
                        container.pickByLanguage("Скриншот сохранён: ", "Screenshot saved: ", "Screenshot gespeichert: ") + file.name
                    } else {
                        container.pickByLanguage(
                            "Скриншот не получился: ",
                            "The screenshot failed: ",
                            "Screenshot fehlgeschlagen: ",
                        ) + (error ?: "")
                    }
                    alert(text)
                }
                10 -> if (call.state.hasSession) {
                    // A false result means the toggle was refused, which is reported as a
                    // moderator mute. Otherwise the new muted state is announced.
                    if (!call.toggleMute()) {
                        alert(
                            container.pickByLanguage(
                                "Микрофон выключил модератор",
                                "A moderator turned your microphone off",
                                "Ein Moderator hat dein Mikrofon ausgeschaltet",
                            ),
                        )
                    } else {
                        alert(
                            if (call.state.muted) {
                                container.pickByLanguage("Микрофон выключен", "Microphone off", "Mikrofon aus")
                            } else {
                                container.pickByLanguage("Микрофон включён", "Microphone on", "Mikrofon an")
                            },
                        )
                    }
                }
                11 -> if (call.state.hasSession) {
                    call.toggleDeafen()
                    alert(
                        if (call.state.deafened) {
                            container.pickByLanguage("Звук выключен", "Sound off", "Ton aus")
                        } else {
                            container.pickByLanguage("Звук включён", "Sound on", "Ton an")
                        },
                    )
                }
                // Does nothing unless a call is ringing.
                12 -> if (calling.callState.incoming != null) {
                    calling.acceptCall()
                }
                // One key serves every call stage: an incoming call is declined; with nothing
                // outgoing or connecting, a voice channel is left; otherwise the outgoing or
                // active call is ended.
                13 -> {
                    val calls = calling.callState
                    if (calls.incoming != null) {
                        calling.declineCall()
                    } else if (calls.outgoing == null && calls.active == null && !call.state.connecting) {
                        if (call.state.hasSession) call.leaveCall()
                    } else {
                        calling.cancelCall()
                    }
                }
                14 -> overlay.toggleVisible()
                else -> Unit
            }
        }
    }

    /**
     * The choice is made per message from isWindowVisible at the moment of the alert.
     */
    private fun alert(message: String) {
        if (isWindowVisible) {
            showToast(message)
        } else {
            notifications.onNotify("Sprout", message)
        }
    }

    /** Re-reads the wallet after [delayMs]. */
    fun refreshWalletAfter(delayMs: Int) {
        // The Int is widened to Long for delay. A zero or negative value refreshes immediately.
        scope.launch {
            delay(delayMs.toLong())
            refreshWallet()
        }
    }

    fun refreshWallet() {
        scope.launch {
            runCatching { container.apiClient.api.wallet().requireData().coins }
                .onSuccess { walletCoins = it }
        }
    }

    /** Resolves a content item and opens it; falls back to the servers screen on failure. */
    fun openContent(id: Long) {
        // Success uses navigate, which keeps history. Failure uses replaceRoute to Servers, which
        // clears it.
        scope.launch {
            runCatching { container.apiClient.api.contentItem(id).requireData() }
                .onSuccess { item -> openServerContent(item.kind, item.id) }
                .onFailure { replaceRoute(AppDestination.ServersDestination) }
        }
    }

    fun openServerContent(kind: String, id: Long) {
        // An unknown or unmatched kind falls back to Maps. The screen and focus are set before
        // navigating so the destination opens already on that item.
        servers.screen = ContentKind.entries.firstOrNull { it.kind == kind } ?: ContentKind.Maps
        servers.focusItem(id)
        navigate(AppDestination.ServersDestination)
    }

    /** Joins `stream`, reusing the current session if it already shows it. */
    fun watchStream(stream: LiveStream) {
        // With no current session, null differs from the id and a new session is created. The same
        // stream reuses its session, and navigate is a no-op if Watch is already showing.
        val current = liveSession
        if (current?.streamId != stream.id) {
            current?.stop()
            liveSession = LiveStreamViewModel(this, scope, stream).also { it.start() }
        }
        navigate(AppDestination.WatchDestination)
    }

    fun openStream(streamId: Long) {
        scope.launch {
            runCatching { container.apiClient.api.stream(streamId).requireData() }
                .onSuccess { watchStream(it) }
                .onFailure { showToast(it.userFacingMessage(container.language)) }
        }
    }

    fun closeStream() {
        // The pop-out flag is cleared first, so a later leaveStream is no longer blocked.
        isPoppedOut = false
        liveSession?.stop()
        liveSession = null
        isLoading = false
        // The route changes only when Watch is showing: it returns to the previous screen, or to
        // Streams when there is no history.
        if (route is AppDestination.WatchDestination) {
            if (canGoBack()) goBack() else replaceRoute(AppDestination.StreamsDestination)
        }
    }

    fun setCoinBalance(coins: Int) {
        walletCoins = coins
    }

    fun postMessage(text: String, extraContent: String? = null) {
        // Replaces any earlier pending post that has not yet been consumed.
        pendingPost = Tab(text, extraContent)
    }

    fun stopAll() {
        // Stops pollers and media first, then hangs up and disconnects the call, so no call events
        // arrive after the voice connection closes.
        gamePresence.stop()
        notifications.stopPolling()
        studio.stopAll()
        liveSession?.stop()
        chat.onStop()
        calling.hangUp()
        call.disconnect()
        // This is a blocking stop, so stopAll waits for the session to end before stopping voice
        // playback.
        sessionManager.stopSessionBlocking()
        VoicePlayer.stop()
    }

    fun clearRoute() { replaceRoute(AppDestination.ConnectDestination) }

    /**
     * The tab is selected before opening the direct chat, and that user's notifications are
     * cleared after the screen switch.
     */
    fun openChatWith(userId: String) {
        chat.selectTab(HomeTab.Chats)
        chat.open(ChatTarget.Direct(userId))
        replaceRoute(AppDestination.ConnectDestination)
        notifications.clearFor(userId)
    }

    fun openCommunity(communityId: Long) {
        chat.selectTab(HomeTab.Communities)
        // Communities are reloaded before the group opens, so a community joined elsewhere can be
        // found.
        chat.loadCommunities()
        chat.open(ChatTarget.Group(communityId))
        replaceRoute(AppDestination.ConnectDestination)
        notifications.clearFor(communityId = communityId)
    }

    fun openOwnChat() {
        openChatWith(user.userId)
    }

    /** Finds a user by handle (a leading "@" is ignored) and opens them. */
    fun openUserByHandle(username: String) {
        scope.launch {
            // The leading @ is stripped from the query and from each result, and the match ignores
            // case. "@Alex" therefore finds a user named "alex", and the first match wins.
            val handle = username.removePrefix("@")
            runCatching { container.apiClient.api.searchUsers(handle).requireData() }
                .onSuccess { matches ->
                    val match = matches.firstOrNull { it.username.removePrefix("@").equals(handle, ignoreCase = true) }
                    if (match != null) {
                        openProfile(match.userId)
                    } else {
                        // Arguments are the Russian, English and German texts; container.pickByLanguage
                        // picks one by language.
                        showToast(container.pickByLanguage("Пользователь не найден", "User not found", "Nutzer nicht gefunden"))
                    }
                }
                .onFailure { showToast(it.userFacingMessage(container.language)) }
        }
    }

    fun onProfileLoaded(profile: UserProfile) {
        // Replacing user updates every lambda that reads user.userId. The session is given the
        // resolved avatar URL rather than the raw avatar fields.
        user = profile
        container.session.updateCredentials(
            profile.displayName, profile.username, profile.email,
            DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId),
        )
    }

    fun selectItemId(id: Long) { selectedItemId = id }

    fun openUrl(url: String) {
        // Failures are ignored, as when the save folder is opened.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    fun openMedia(url: String) = openUrl(url)

    fun addAttachments(files: List<File>) {
        // Creates a new list, so readers of the state see the change.
        attachments = attachments + files
    }

    fun openComposer() {
        replaceRoute(AppDestination.HomeDestination)
    }

    fun clearSelectedItem() { selectedItemId = null }

    fun resetToHome() {
        replaceRoute(AppDestination.HomeDestination)
        recordsRev = recordsRev + 1
    }

    fun showToast(text: String) {
        toast = text
        // Each toast takes a new serial, and its clear timer only removes the toast if it is still
        // the newest. For example, toast A at 0 s (serial 1) and toast B at 1 s (serial 2): A's
        // timer at 3 s sees 2, not 1, and skips; B clears at 4 s.
        toastSerial++
        val request = toastSerial
        scope.launch {
            delay(3_000)
            if (toastSerial == request) toast = null
        }
    }

    fun reportPostShare(postId: Long) {
        scope.launch {
            runCatching {
                // A fresh random externalId is sent with each call, so repeated shares count as
                // separate events. Errors are ignored.
                container.apiClient.api.reportShare(
                    ShareEventRequest("post", postId.toString(), externalId = UUID.randomUUID().toString()),
                )
            }
        }
    }

    private companion object
}
