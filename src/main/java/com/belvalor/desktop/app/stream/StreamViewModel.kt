/*
 * Drives the stream screen, holding its state in Compose observable fields and turning each user
 * action into an API call launched on the given scope. A started stream goes through attachStream,
 * which creates the live session and a five‑second polling loop, and then startPreview, which
 * builds a VideoBroadcaster for screen or window capture unless the source is external;
 * stopSession tears both down. Each live poll also runs syncCostream, which keeps a partner
 * StreamPlayer and, when the stream has platforms, a CostreamMixer fed by the broadcaster's
 * frames. Platform rows are loaded in parallel and toggled optimistically, with a snapshot
 * restored on failure. stopSession, restartBroadcast and clearMixer clear the broadcaster, mixer
 * and player fields first and then stop or close those objects on daemon threads.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.media.CaptureSession
import com.belvalor.desktop.media.CostreamMixer
import com.belvalor.desktop.media.FrameSource
import com.belvalor.desktop.media.LayoutHelper
import com.belvalor.desktop.media.MediaMath
import com.belvalor.desktop.media.MicrophoneInput
import com.belvalor.desktop.media.StatusIcon
import com.belvalor.desktop.media.StreamPlayer
import com.belvalor.desktop.media.StreamState
import com.belvalor.desktop.media.VideoBroadcaster
import com.belvalor.desktop.media.VideoPreset
import com.belvalor.desktop.media.WasapiLoopback
import com.belvalor.desktop.media.WindowEnumerator2
import com.belvalor.desktop.net.FileUploader
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.CostreamSettingsBody
import com.belvalor.shared.data.network.KickSaveRequest
import com.belvalor.shared.data.network.RestreamSettings
import com.belvalor.shared.data.network.StartStreamRequest
import com.belvalor.shared.data.network.StreamControlRequest
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.shared.data.network.TwitchSettings
import com.belvalor.shared.data.network.YouTubeSettings
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.CostreamRequest
import com.belvalor.shared.domain.model.LiveStream
import java.awt.Rectangle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.concurrent.thread

/**
 * ViewModel экрана «эфир»: настройки и платформы, запуск, пауза и остановка эфира,
 * вещание экрана собственным медиа‑движком ([VideoBroadcaster]) и костримы.
 */
class StreamViewModel(
    internal val host: AppController,
    private val scope: CoroutineScope,
) {
    /**
     * These are getters rather than stored values, so each use reads the current container, API
     * and user from host.
     */
    private val appVm get() = host.container
    internal val api get() = host.container.apiClient.api
    private val userId get() = host.user.userId

    // --- Настройки эфира / эфиры / платформы ---
    var title by mutableStateOf("")
    var description by mutableStateOf("")
    var tags by mutableStateOf("")
    var captureSource by mutableStateOf(CaptureSource.Screen)
    var quality by mutableStateOf(VideoPreset.P720F60)
    /**
     * Only used when captureSource is Window: its width and height decide the orientation sent to
     * the server, and restartBroadcast switches to Window whenever it is non-null.
     */
    var captureArea by mutableStateOf<Rectangle?>(null)
    var streamKey by mutableStateOf("")
    /**
     * Gates the MicrophoneInput in startPreview and is sent as the audio flag in
     * StartStreamRequest, which is always false for an OBS source.
     */
    var audioEnabled by mutableStateOf(true)
    /**
     * Read by startPreview: when true, and audio capture is allowed, the broadcaster also gets a
     * WasapiLoopback input.
     */
    var ready by mutableStateOf(true)
    /**
     * When set, startStream uploads it as an image with the "post" kind and sends the result with
     * mode "custom"; otherwise it sends an empty value and "auto".
     */
    var outputFile by mutableStateOf<File?>(null)

    /** Время начала запланированного эфира; пусто — эфир начинается сразу. */
    var streamUrl by mutableStateOf("")
    var games by mutableStateOf<List<StreamGameDto>>(emptyList())
        private set
    var connections by mutableStateOf<List<PlatformRow>>(emptyList())
        private set
    var scheduledStreams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    /**
     * The id of this stream is what the polling loop and costream calls key on; replacing it makes
     * a running poll loop exit at its next tick.
     */
    var currentStream by mutableStateOf<LiveStream?>(null)
        internal set

    /** Активная сессия эфира. */
    var liveSession by mutableStateOf<LiveStreamViewModel?>(null)
        private set

    /** Движок вещания: захват экрана/окна и звука. */
    var mediaSession by mutableStateOf<VideoBroadcaster?>(null)
        private set

    var costreamActive by mutableStateOf(false)
        private set
    var costreamRequests by mutableStateOf<List<CostreamRequest>>(emptyList())
        internal set
    var hidingScreen by mutableStateOf(false)
        private set
    var starting by mutableStateOf(false)
        private set
    var capacityFull by mutableStateOf(false)
        private set

    /**
     * Called with the preset's fps and the capture area each time the broadcaster asks for a frame
     * source.
     */
    private var screenFactory: (Int, Rectangle?) -> FrameSource = { fps, area -> CaptureSession(fps, area) }
    /**
     * When false, startPreview passes neither the microphone nor the loopback factory, so the
     * broadcast has no captured audio.
     */
    private var audioCaptureAllowed = true
    var windowLister: () -> List<WindowEnumerator2.WindowInfo2> = WindowEnumerator2::listWindows
        private set
    /**
     * At most one poll loop runs: attachStream cancels the previous job before launching a new
     * one, and stopSession cancels and clears it.
     */
    private var refreshJob: Job? = null
    /**
     * Guards the single re-fetch in startPreview when the server gave no RTMP address.
     */
    private var fetchingStream = false
    val alertOverlay = AlertOverlayController(host, scope)

    var partnerPlayer by mutableStateOf<StreamPlayer?>(null)
        private set
    var mixSession by mutableStateOf<CostreamMixer?>(null)
        private set
    var liveStreams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var requestedIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var partnerAudioEnabled by mutableStateOf(true)
        private set
    var audioVolume by mutableStateOf(0.8f)
        private set
    var micVolume by mutableStateOf(1f)
        private set

    /**
     * Partner URL that the current partnerPlayer was built for; a different URL in syncCostream
     * rebuilds both the player and the mixer.
     */
    private var liveMixKey: String? = null
    /**
     * Preset of the last startPreview, so a mixer created later uses the same settings as the
     * running broadcast.
     */
    private var currentPreset = VideoPreset.P720F60
    /**
     * Cached from loadPlatformAccounts even for unconfigured accounts; connectPlatform fetches the
     * status again only when this is null.
     */
    private var youTubeSettings: YouTubeSettings? = null
    private var twitchSettings: TwitchSettings? = null
    /**
     * Snapshot of connections taken just before an optimistic toggle; the failure handler in
     * connectPlatform restores it.
     */
    private var pendingPlatforms: List<PlatformRow>? = null

    var confirmStopVisible by mutableStateOf(false)

    fun isOwnStreamLive(): Boolean = currentStream?.let { StreamUtils.isLiveForUser(it, userId) } ?: false

    // --- Эфиры и платформы ---

    val roleLevel: Int
        get() = RoleRanking.rankFor(host.user.role, host.user.levelBadge)

    /**
     * Runs four independent loads; a failed games fetch keeps the old list, while a failed stream
     * fetch yields an empty list and so clears scheduledStreams.
     */
    fun loadAll() {
        scope.launch {
            runCatching { games = api.streamGames().requireData() }
        }
        scope.launch {
            val all = runCatching { api.userStreams(userId).requireData() }.getOrDefault(emptyList())
            scheduledStreams = all.filter { it.isScheduled }
            val live = all.firstOrNull { StreamUtils.isLiveForUser(it, userId) }
            // Attaches only when the live stream differs from the one already attached, so a
            // reload does not restart a running session.
            if (live != null && currentStream?.id != live.id) attachStream(live)
        }
        scope.launch {
            runCatching {
                val s = api.costreamSettings().requireData()
                // allowRequests may be null, which counts as not allowing requests.
                costreamActive = s.allowRequests == true
            }
        }
        loadPlatformAccounts()
    }

    /**
     * The four status calls run in parallel, but rows are appended in a fixed order (YouTube,
     * Twitch, Kick, Restream) after all awaits; a failed call simply drops its row.
     */
    fun loadPlatformAccounts() {
        scope.launch {
            val yt = async { runCatching { api.youtubeStatus().requireData().account }.getOrNull() }
            val tw = async { runCatching { api.twitchStatus().requireData().account }.getOrNull() }
            val kk = async { runCatching { api.kickStatus().requireData() }.getOrNull() }
            val rs = async { runCatching { api.restreamStatus().requireData().account }.getOrNull() }
            val out = mutableListOf<PlatformRow>()
            yt.await()?.let { a -> youTubeSettings = a.settings; if (a.configured) out += PlatformRow("youtube", "YouTube", a.connected, a.settings.enabled, a.channelTitle) }
            tw.await()?.let { a -> twitchSettings = a.settings; if (a.configured) out += PlatformRow("twitch", "Twitch", a.connected, a.settings.enabled, a.displayName) }
            // Kick is listed when supported and shown as connected when it is either connected or
            // configured.
            kk.await()?.let { a -> if (a.supported) out += PlatformRow("kick", "Kick", a.connected || a.configured, a.enabled, a.username) }
            rs.await()?.let { a -> if (a.configured) out += PlatformRow("restream", "TikTok", a.connected, a.settings.enabled, a.username) }
            connections = out
        }
    }

    /** Не подключена — открыть авторизацию; подключена — переключить вещание на неё. */
    fun connectPlatform(platform: PlatformRow, open: (url: String) -> Unit) {
        scope.launch {
            // Reset first so a failure before the toggle, such as fetching the auth URL, finds no
            // snapshot and restores nothing.
            pendingPlatforms = null
            runCatching {
                if (!platform.connected) {
                    val url = when (platform.key) {
                        "youtube" -> api.youtubeAuthUrl(appVm.language.code).requireData().url
                        "twitch" -> api.twitchAuthUrl().requireData().url
                        "kick" -> api.kickAuthUrl().requireData().url
                        else -> api.restreamAuthUrl().requireData().url
                    }
                    open(url)
                    return@runCatching
                }
                val enable = !platform.enabled
                val savedConnections = connections
                connections = if (enable) {
                    // Enabling hands the row update to RoleRanking.updateRows with the user's
                    // roleLevel; disabling changes only the matching row.
                    RoleRanking.updateRows(connections, platform.key, roleLevel)
                } else {
                    connections.map { if (it.key == platform.key) it.copy(enabled = false) else it }
                }
                pendingPlatforms = savedConnections
                when (platform.key) {
                    "youtube" -> {
                        val settings = youTubeSettings ?: api.youtubeStatus().requireData().account.settings
                        youTubeSettings = api.updateYouTubeSettings(settings.copy(enabled = enable)).requireData()
                    }
                    "twitch" -> {
                        val settings = twitchSettings ?: api.twitchStatus().requireData().account.settings
                        twitchSettings = api.updateTwitchSettings(settings.copy(enabled = enable)).requireData()
                    }
                    "kick" -> api.saveKick(KickSaveRequest("", "", enable)).requireData()
                    else -> api.updateRestreamSettings(RestreamSettings(enable)).requireData()
                }
                // After enabling, the rows are reloaded from the server instead of trusting the
                // optimistic list.
                if (enable) loadPlatformAccounts()
            }.onFailure {
                pendingPlatforms?.let { saved -> connections = saved }
                host.showToast(it.userFacingMessage(appVm.language))
            }
        }
    }

    /**
     * Blank means start immediately; any other text must parse, e.g. unparseable text makes this
     * false and blocks startStream.
     */
    fun isScheduleValid(): Boolean = streamUrl.isBlank() || StreamUtils.parseStartedAfter(streamUrl) != null

    /**
     * Does nothing while a start is in flight, with a blank title or with an invalid schedule;
     * force skips the capacity check and is also sent as forcePickleOnly.
     */
    fun startStream(force: Boolean = false) {
        val can = !starting && title.isNotBlank() && isScheduleValid()
        if (!can) return
        // An active screen recording blocks only app-side capture; an OBS source may start anyway.
        if (host.recorder.isBusy && captureSource != CaptureSource.Obs) {
            host.showToast(appVm.pickByLanguage("Сначала останови запись экрана", "Stop the screen recording first", "Beende zuerst die Bildschirmaufnahme"))
            return
        }
        starting = true
        // Cleared on every attempt so the flag reflects only the latest start.
        capacityFull = false
        scope.launch {
            runCatching {
                // Capacity is checked only when at least one platform is both connected and
                // enabled.
                if (!force && connections.any { it.connected && it.enabled }) {
                    val capacity = api.multistreamCapacity().requireData()
                    if (capacity.full) {
                        capacityFull = true
                        // A null result tells onSuccess that nothing was started; starting is
                        // still reset afterwards.
                        return@runCatching null
                    }
                }
                val uploaded = outputFile?.let { file ->
                    FileUploader(api).uploadImage(file, "post")
                }
                val scheduledAt = streamUrl.takeIf { it.isNotBlank() }
                    ?.let { StreamUtils.parseStartedAfter(it) }
                api.startStream(
                    StartStreamRequest(
                        title.trim(),
                        description.trim(),
                        tags,
                        uploaded ?: "",
                        if (uploaded != null) "custom" else "auto",
                        if (captureSource == CaptureSource.Obs) "external" else "app_screen",
                        if (captureSource == CaptureSource.Obs) "auto" else quality.api,
                        captureSource != CaptureSource.Obs && audioEnabled,
                        orientation = orientation(),
                        forcePickleOnly = force,
                        scheduledAt = scheduledAt,
                    ),
                ).requireData()
            }.onSuccess { stream ->
                if (stream == null) return@onSuccess
                // A scheduled stream replaces any entry with the same id and clears the schedule
                // field; an immediate one is attached and its broadcast started.
                if (stream.isScheduled) {
                    scheduledStreams = scheduledStreams.filterNot { it.id == stream.id } + stream
                    streamUrl = ""
                    host.showToast(appVm.pickByLanguage("Эфир запланирован", "Stream scheduled", "Stream geplant"))
                } else { attachStream(stream); startPreview(stream) }
            }.onFailure {
                val error = it as? ApiException
                host.showToast(
                    if (error?.code == "stream_already_live") {
                        appVm.pickByLanguage("Эфир уже идёт: завершите его на другом устройстве", "A stream is already live: end it on the other device", "Ein Stream läuft bereits: Beende ihn auf dem anderen Gerät")
                    } else it.userFacingMessage(appVm.language),
                )
            }
            // runCatching has already absorbed any failure, so this always runs once the request
            // finishes.
            starting = false
        }
    }

    /**
     * Only a Window source with an area derives orientation from its size; every other case
     * reports "landscape".
     */
    private fun orientation(): String {
        val area = captureArea
        return if (captureSource == CaptureSource.Window && area != null) {
            MediaMath.orientationOf(area.width, area.height)
        } else "landscape"
    }

    /**
     * The previous live session is stopped before being replaced, and the stream title is copied
     * back into the form.
     */
    private fun attachStream(stream: LiveStream) {
        currentStream = stream
        liveSession?.stop()
        liveSession = LiveStreamViewModel(host, scope, stream, ownsPlayback = true).also {
            it.setRealtimeListener(alertOverlay::onRealtimeEvent)
            it.start()
        }
        title = stream.title
        refreshJob?.cancel()
        // Опрос состояния эфира, пока он идёт.
        refreshJob = scope.launch {
            // Every five seconds: a failed fetch skips the tick, a changed currentStream ends the
            // loop, a live status refreshes state, and any other status stops the session.
            while (isActive) {
                delay(5_000)
                val fresh = runCatching { api.stream(stream.id).requireData() }.getOrNull() ?: continue
                if (currentStream?.id != stream.id) break
                if (fresh.status == "live") {
                    // While broadcasting, the local isPaused is kept so a poll cannot undo a pause
                    // the user just set.
                    currentStream = if (mediaSession != null) fresh.copy(isPaused = currentStream?.isPaused ?: fresh.isPaused) else fresh
                    if (costreamActive) fetchCostreamRequests()
                    syncCostream(fresh)
                    continue
                }
                stopSession()
                host.showToast(appVm.pickByLanguage("Эфир завершён", "The stream has ended", "Der Stream ist beendet"))
                break
            }
        }
    }

    /**
     * Fields are cleared before the broadcaster is stopped on a daemon thread, so the UI sees the
     * stream end right away.
     */
    private fun stopSession() {
        refreshJob?.cancel(); refreshJob = null
        val relay = mediaSession; mediaSession = null
        if (relay != null) thread(name = "pickle-broadcast-stop", isDaemon = true) { relay.stop() }
        liveSession?.stop(); liveSession = null
        currentStream = null
        hidingScreen = false
        costreamRequests = emptyList()
        clearMixer()
        alertOverlay.detachPlayer()
    }

    private fun setStreamPaused(id: Long, paused: Boolean) {
        scope.launch {
            runCatching { api.pauseStream(id, mapOf("paused" to paused)).requireData() }
        }
    }

    /**
     * Skipped for OBS or external sources. Without an address the stream is re-read once; if the
     * re-read copy still has none, the nested call sees fetchingStream still true and shows the
     * toast.
     */
    private fun startPreview(stream: LiveStream) {
        if (captureSource == CaptureSource.Obs || stream.sourceType == "external") return
        val url = StreamUtils.buildRtmpUrl(stream)
        if (url == null) {
            if (!fetchingStream) {
                fetchingStream = true
                // Адреса нет — один раз перечитать эфир с сервера.
                scope.launch {
                    runCatching { api.stream(stream.id).requireData() }
                        .onSuccess { startPreview(it) }
                    fetchingStream = false
                }
            } else host.showToast(appVm.pickByLanguage("Сервер не дал адрес для эфира", "The server gave no stream address", "Der Server gab keine Stream-Adresse"))
            return
        }
        // Full-screen capture passes a null area.
        val area = if (captureSource == CaptureSource.Window) captureArea else null
        val preset = quality
        currentPreset = preset
        val broadcaster = VideoBroadcaster(
            config = preset, url = url,
            grabberFactory = { screenFactory(preset.fps, area) },
            primaryAudioFactory = if (audioEnabled && audioCaptureAllowed) { { MicrophoneInput() } } else null,
            loopbackFactory = if (ready && audioCaptureAllowed) { { WasapiLoopback() } } else null,
            onLiveChanged = { setStreamPaused(stream.id, !it) },
            labelProvider = { displayState -> when (displayState) {
                StatusIcon.Pause -> appVm.pickByLanguage("Стример на паузе", "Streamer on a break", "Streamer macht Pause") to
                    appVm.pickByLanguage("Скоро вернётся", "Back soon", "Gleich zurück")
                StatusIcon.Privacy -> appVm.pickByLanguage("Стример скрыл экран", "The streamer hid the screen", "Der Streamer hat den Bildschirm verborgen") to
                    appVm.pickByLanguage("Эфир продолжается", "The stream goes on", "Der Stream läuft weiter")
            } },
        )
        mediaSession = broadcaster
        // Set before start so the first frames already reflect the paused or hidden state.
        setPlaybackMode(stream.isPaused)
        alertOverlay.attachPlayer(broadcaster)
        broadcaster.start()
    }

    /**
     * No-op without a current stream or while the broadcaster is live; the old broadcaster is
     * stopped off-thread, and the source is Window exactly when an area is set.
     */
    fun restartBroadcast() {
        val stream = currentStream ?: return
        if (mediaSession?.state == StreamState.Live) return
        mediaSession?.let { old -> mediaSession = null; thread(name = "pickle-broadcast-stop", isDaemon = true) { old.stop() } }
        captureSource = if (captureArea != null) CaptureSource.Window else CaptureSource.Screen
        startPreview(stream)
    }

    /**
     * Navigates to the studio; when the user's own stream is live it asks to confirm stopping,
     * otherwise it starts only with a title, no schedule and, for Window, a chosen area.
     */
    fun goLive() {
        host.replaceRoute(AppDestination.StudioDestination)
        if (isOwnStreamLive()) {
            confirmStopVisible = true
        } else if (title.isNotBlank() && streamUrl.isBlank() &&
            (captureSource != CaptureSource.Window || captureArea != null)
        ) {
            startStream()
        }
    }

    /** Переключает микрофон; возвращает, включён ли он теперь, или null без вещания со звуком. */
    fun toggleMicrophone(): Boolean? {
        val broadcaster = mediaSession?.takeIf { audioEnabled } ?: return null
        broadcaster.videoMuted = !broadcaster.videoMuted
        return !broadcaster.videoMuted
    }

    /**
     * Local teardown happens only after the server confirms the stop; on failure the session keeps
     * running.
     */
    fun stopStream() {
        confirmStopVisible = false
        val stream = currentStream ?: return
        scope.launch {
            runCatching { api.stopStream(stream.id).requireData() }
                .onSuccess {
                    stopSession()
                    host.showToast(appVm.pickByLanguage("Эфир завершён", "The stream has ended", "Der Stream ist beendet"))
                }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    /**
     * The started stream leaves the scheduled list and goes through the same attach and preview
     * steps as an immediate start.
     */
    fun startScheduledStream(stream: LiveStream) {
        scope.launch {
            runCatching { api.startScheduledStream(stream.id).requireData() }
                .onSuccess { started ->
                    scheduledStreams = scheduledStreams.filterNot { it.id == stream.id }
                    attachStream(started); startPreview(started)
                }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    fun stopScheduledStream(stream: LiveStream) {
        scope.launch {
            runCatching { api.stopStream(stream.id).requireData() }
                .onSuccess { scheduledStreams = scheduledStreams.filterNot { it.id == stream.id } }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    /**
     * The stream returned by the server replaces currentStream as a whole.
     */
    fun updateControl(change: StreamControlRequest) {
        val stream = currentStream ?: return
        scope.launch {
            runCatching { api.updateStreamControl(stream.id, change).requireData() }
                .onSuccess { currentStream = it }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    /**
     * Local state and the overlay change before the request; on failure a toast is shown, and
     * local state is reverted only when resuming failed.
     */
    fun pauseStream(paused: Boolean) {
        val stream = currentStream ?: return
        currentStream = stream.copy(isPaused = paused)
        setPlaybackMode(paused)
        scope.launch {
            runCatching { api.pauseStream(stream.id, mapOf("paused" to paused)).requireData() }
                .onFailure {
                    host.showToast(it.userFacingMessage(appVm.language))
                    if (!paused) {
                        currentStream = stream
                        setPlaybackMode(stream.isPaused)
                    }
                }
        }
    }

    fun hideScreen(hidden: Boolean) {
        hidingScreen = hidden
        setPlaybackMode(currentStream?.isPaused ?: false)
    }

    /**
     * Pause takes priority over hiding, e.g. paused and hidden together gives Pause; null clears
     * the status.
     */
    private fun setPlaybackMode(paused: Boolean) {
        mediaSession?.playbackMode =
            when {
                paused -> StatusIcon.Pause
                hidingScreen -> StatusIcon.Privacy
                else -> null
            }
    }

    /**
     * Updated optimistically and flipped back if the server rejects the change.
     */
    fun updateCostreamSettings(allow: Boolean) {
        costreamActive = allow
        scope.launch {
            runCatching { api.updateCostreamSettings(CostreamSettingsBody(allowRequests = allow)).requireData() }
                .onFailure { costreamActive = !allow; host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    fun fetchCostreamRequests() {
        val stream = currentStream ?: return
        scope.launch { runCatching { costreamRequests = api.costreamRequests(stream.id).requireData() } }
    }

    fun respondCostreamRequest(request: CostreamRequest, accept: Boolean) {
        val stream = currentStream ?: return
        scope.launch {
            runCatching { (if (accept) api.acceptCostream(stream.id, request.id) else api.declineCostream(stream.id, request.id)).requireData() }
                .onSuccess { costreamRequests = costreamRequests.filterNot { it.id == request.id } }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    /** Подключает или снимает партнёра по кострииму в зависимости от состояния эфира. */
    internal fun syncCostream(stream: LiveStream) {
        val broadcaster = mediaSession
        val partnerUrl = stream.partner?.let { partner ->
            partner.rtmpUrl?.takeIf { it.isNotBlank() } ?: partner.playbackUrl?.takeIf { it.isNotBlank() }
        }
        if (broadcaster == null || partnerUrl == null) {
            clearMixer()
            return
        }
        if (liveMixKey != partnerUrl) {
            clearMixer()
            liveMixKey = partnerUrl
            partnerPlayer = StreamPlayer(partnerUrl).also {
                it.setAudioEnabled(partnerAudioEnabled)
                it.setVolume(audioVolume)
            }
        }
        val player = partnerPlayer ?: return
        val hasPlatforms = stream.platforms.isNotEmpty()
        val mixer = mixSession
        if (hasPlatforms && mixer == null) {
            // Without an address no mixer is made yet; the next poll tries again.
            val url = StreamUtils.buildRtmpUrl(stream) ?: return
            mixSession = CostreamMixer(
                LayoutHelper.toMixedPath(url), currentPreset, stream.orientation == "portrait", player,
                appVm.pickByLanguage("Партнёр подключается…", "The partner is connecting…", "Partner verbindet…"),
            ).also {
                it.setVolume(micVolume)
                broadcaster.frameListener = it
            }
        } else if (!hasPlatforms && mixer != null) {
            // The frame listener is detached before the mixer is closed, so the broadcaster stops
            // handing it frames first.
            broadcaster.frameListener = null
            mixSession = null
            thread(name = "pickle-costream-mix-stop", isDaemon = true) { mixer.close() }
        }
    }

    /**
     * Fields are cleared at once; the mixer is closed before the player it was built with, off the
     * calling thread.
     */
    private fun clearMixer() {
        val player = partnerPlayer
        val mixer = mixSession
        mediaSession?.frameListener = null
        partnerPlayer = null
        mixSession = null
        liveMixKey = null
        if (player != null || mixer != null) {
            thread(name = "pickle-costream-stop", isDaemon = true) {
                mixer?.close()
                player?.close()
            }
        }
    }

    fun setPartnerAudio(enabled: Boolean) {
        partnerAudioEnabled = enabled
        partnerPlayer?.setAudioEnabled(enabled)
    }

    /**
     * Volumes are stored so a player or mixer created later starts with the same values.
     */
    fun setVolume(value: Float) { audioVolume = value; partnerPlayer?.setVolume(value) }
    fun updateMicVolume(value: Float) { micVolume = value; mixSession?.setVolume(value) }

    fun fetchCostreamCandidates() {
        scope.launch { runCatching { liveStreams = api.costreamCandidates().requireData() } }
    }

    fun requestCostream(stream: LiveStream) {
        scope.launch {
            runCatching { api.requestCostream(stream.id).requireData() }
                .onSuccess {
                    // Ids are only added, and only after the server accepts the request.
                    requestedIds = requestedIds + stream.id
                    host.showToast(appVm.pickByLanguage("Запрос отправлен", "Request sent", "Anfrage gesendet"))
                }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    fun endCostream() {
        val stream = currentStream ?: return
        scope.launch {
            runCatching { api.endCostream(stream.id).requireData() }
                .onSuccess {
                    // The partner is removed locally before the mixer is cleared, matching what
                    // the server now reports.
                    currentStream = currentStream?.copy(partner = null)
                    clearMixer()
                }
                .onFailure { host.showToast(it.userFacingMessage(appVm.language)) }
        }
    }

    /**
     * Unlike stopSession, this stops the broadcaster and session on the calling thread and leaves
     * their fields set.
     */
    fun stopAll() {
        refreshJob?.cancel()
        clearMixer()
        alertOverlay.release()
        mediaSession?.stop()
        liveSession?.stop()
    }
}
