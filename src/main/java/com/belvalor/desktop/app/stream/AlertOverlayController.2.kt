/*
 * Turns live-stream events into timed alert badges drawn onto video frames, and reads chat
 * messages aloud, while keeping the related settings as Compose state that is persisted through
 * the settings store. Gift, raid and follower events become alerts in a bounded channel. A
 * coroutine takes one alert at a time, publishes it in pendingAlert for a fixed period and queues
 * a chime. The player's frame callback reads pendingAlert and blends a cached badge bitmap onto
 * each frame. Chat lines that pass the filters go to a small channel read by a daemon thread,
 * which synthesizes speech, applies the volume and feeds the mixer and local output. Both loops
 * start on the first attachPlayer call.
 */
package com.belvalor.desktop.app.stream

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.desktop.media.Anchor
import com.belvalor.desktop.media.AlertBox
import com.belvalor.desktop.media.AlertFrame
import com.belvalor.desktop.media.AlertRenderer
import com.belvalor.desktop.media.AudioMixer
import com.belvalor.desktop.media.ChimeGenerator
import com.belvalor.desktop.media.ClipAudioPlayer
import com.belvalor.desktop.media.PowerShellSpeech
import com.belvalor.desktop.media.RectLayout
import com.belvalor.desktop.media.StreamAlert
import com.belvalor.desktop.media.VideoBroadcaster
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.Frame

class AlertOverlayController(
    private val appEnvironment: AppController,
    private val scope: CoroutineScope,
) {

    private fun appServices(): AppViewModel = appEnvironment.container

    private fun settings(): LocalSettingsStore = appServices().settingsStore

    // ── alert overlay ──
    var alertsOn by mutableStateOf(settings().settings.alertsOn ?: true)
        private set
    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching then falls back to
     * TopRight.
     */
    var alertAnchor by mutableStateOf(runCatching { Anchor.valueOf(settings().settings.alertAnchor ?: "") }.getOrDefault(Anchor.TopRight))
        private set
    /**
     * The scale is stored as an integer percent, so a stored 150 becomes 1.5f.
     */
    var alertScale by mutableStateOf((settings().settings.alertScale ?: 100) / 100f)
        private set
    var alertSoundOn by mutableStateOf(settings().settings.alertSound ?: true)
        private set
    /**
     * Property initializers run in order, so the fallback can use the anchor and scale declared
     * above when the stored box is absent or unparseable.
     */
    var alertBox by mutableStateOf(AlertBox.parse(settings().settings.alertBox) ?: RectLayout.fromAspect(alertAnchor, alertScale))

    // ── chat voice (TTS) ──
    private val ttsAll = mutableStateOf(false)
    var ttsOn by mutableStateOf(settings().settings.ttsOn ?: false)
        private set
    var ttsVoice by mutableStateOf(settings().settings.ttsVoice ?: "")
        private set
    var ttsRate by mutableStateOf(settings().settings.ttsRate ?: 0)
        private set
    /**
     * The volume is stored as a percent, so the default 80 becomes 0.8f.
     */
    var ttsVolume by mutableStateOf((settings().settings.ttsVolume ?: 80) / 100f)
        private set
    var ttsPlatforms by mutableStateOf(settings().settings.ttsPlatforms ?: true)
        private set
    var ttsMuted by mutableStateOf(settings().settings.ttsMuted ?: emptySet())
        private set
    var voices by mutableStateOf<List<PowerShellSpeech.Voice>>(emptyList())
        private set
    /**
     * Null means loading has not been tried. It becomes false after a failed load or an empty
     * voice list.
     */
    var voiceAvailable by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Holds the alert on screen and its start time in milliseconds. The drain coroutine writes it
     * and the frame callback reads it, so it is volatile.
     */
    @Volatile private var pendingAlert: Pair<StreamAlert, Long>? = null
    /**
     * The cache key is the alert plus the pixel width and height, so the badge is re-rendered only
     * when the alert or the box size changes.
     */
    @Volatile private var cachedFrame: Pair<Triple<StreamAlert, Int, Int>, AlertFrame>? = null
    /**
     * Holds up to 20 alerts. When full, the oldest is evicted, so trySend never fails or blocks
     * during bursts.
     */
    private val alertChannel = Channel<StreamAlert>(20, BufferOverflow.DROP_OLDEST)
    /**
     * Only 5 chat lines wait; if speech falls behind, the oldest lines are dropped.
     */
    private val chatChannel = Channel<String>(5, BufferOverflow.DROP_OLDEST)

    private val audioSink = AudioMixer()
    private val audioOutput = ClipAudioPlayer()
    @Volatile private var player: VideoBroadcaster? = null
    @Volatile private var speechSynthesizer: PowerShellSpeech? = null
    private var started = false

    /**
     * Every call rewires audio and frame hooks to the new player. The started flag keeps the drain
     * coroutine and speech thread from being launched twice.
     */
    fun attachPlayer(player: VideoBroadcaster) {
        this.player = player
        player.audioListener = audioSink
        player.realFrameSink = { renderAlertFrame(it) }
        if (!started) {
            started = true
            scope.launch { drainAlerts() }
            thread(isDaemon = true, name = "pickle-chat-voice") { runSpeechLoop() }
        }
    }

    /**
     * The loops keep running after detaching but skip their work while player is null; queued
     * audio is discarded.
     */
    fun detachPlayer() {
        this.player?.let {
            it.realFrameSink = null
            it.audioListener = null
        }
        this.player = null
        audioSink.clear()
        audioOutput.clear()
    }

    fun onRealtimeEvent(event: LiveStreamRealtimeEvent) {
        when (event) {
            is LiveStreamRealtimeEvent.CoinGift -> {
                // Looks up the gift by code in the current live session. With no match or a blank
                // name, the label falls back to the amount, e.g. "50 coins".
                val gift = appEnvironment.studio.liveSession?.gifts
                    ?.firstOrNull { it.code == event.giftCode }
                val giftName = gift?.name(appServices().language)
                val label = giftName?.takeIf { it.isNotBlank() }
                    ?: "${event.amount} ${appServices().pickByLanguage("коинов", "coins", "Coins")}"
                enqueueAlert(StreamAlert(appServices().pickByLanguage("Подарок", "Gift", "Geschenk"), "${event.senderDisplayName.ifBlank { event.senderUsername }} · $label", 0xFFFFC83D.toInt()))
            }
            is LiveStreamRealtimeEvent.PlatformAlert -> {
                // Capitalizes the platform id, e.g. "twitch" becomes "Twitch".
                val source = event.platform.replaceFirstChar { it.uppercase() }
                // Only "raid" gets the raid text; any other kind is shown as a new follower.
                if (event.kind == "raid") {
                    enqueueAlert(StreamAlert(appServices().pickByLanguage("Рейд · ", "Raid · ", "Raid · ") + source, event.name + " · " + event.viewers + appServices().pickByLanguage(" зрит.", " viewers", " Zuschauer"), colorForPlatform(event.platform)))
                } else {
                    enqueueAlert(StreamAlert(appServices().pickByLanguage("Новый подписчик · ", "New follower · ", "Neuer Follower · ") + source, event.name, colorForPlatform(event.platform)))
                }
            }
            is LiveStreamRealtimeEvent.Message -> queueChatMessage(event.message)
            else -> Unit
        }
    }

    fun showTestAlert() {
        // force bypasses alertsOn, so the preview works while alerts are disabled.
        enqueueAlert(
            StreamAlert(
                appServices().pickByLanguage("Проверка", "Test", "Test"),
                appServices().pickByLanguage("Так выглядит оповещение", "This is how an alert looks", "So sieht ein Alarm aus"),
                0xFF7CFC00.toInt(),
            ),
            force = true,
        )
    }

    private fun enqueueAlert(alert: StreamAlert, force: Boolean = false) {
        if (alertsOn || force) alertChannel.trySend(alert)
    }

    private suspend fun drainAlerts() {
        for (alert in alertChannel) {
            // Alerts that arrive with no player attached are consumed and discarded, not held for
            // later.
            if (player == null) continue
            pendingAlert = alert to System.currentTimeMillis()
            if (alertSoundOn) {
                audioSink.enqueue(ChimeGenerator.chime)
                audioOutput.enqueue(ChimeGenerator.chime)
            }
            // Holds each alert for 6300 ms, 300 ms longer than the 6000 ms duration passed to
            // fadeAlpha while rendering, before taking the next.
            delay(6300)
            pendingAlert = null
        }
    }

    private fun renderAlertFrame(frame: Frame) {
        // With no pending alert, the frame passes through untouched.
        val (alert, startTime) = pendingAlert ?: return
        // Indices 0 and 1 are used as the overlay position and 2 and 3 as its size, all in pixels
        // of this frame.
        val px = RectLayout.toPixelBounds(alertBox, frame.imageWidth, frame.imageHeight)
        val w = px[2]
        val h = px[3]
        val key = Triple(alert, w, h)
        val cached = cachedFrame
        if (cached != null && cached.first == key) {
            AlertRenderer.blendOverlay(frame, cached.second, px[0], px[1], AlertRenderer.fadeAlpha(System.currentTimeMillis() - startTime, 6000))
            return
        }
        // Reached on a new alert or a size change, e.g. when the frame goes from 1280x720 to
        // 1920x1080.
        val bitmap = AlertRenderer.renderBadge(alert, w, h)
        cachedFrame = key to bitmap
        AlertRenderer.blendOverlay(frame, bitmap, px[0], px[1], AlertRenderer.fadeAlpha(System.currentTimeMillis() - startTime, 6000))
    }

    private fun queueChatMessage(message: LiveStreamChatMessage) {
        if (!ttsOn || player == null) return
        // Gift messages and the streamer's own messages are never spoken.
        if (message.kind == "gift" || message.authorUserId == appEnvironment.user.userId) return
        // A blank source counts as "pickle"; messages from any other source are spoken only when
        // ttsPlatforms is on.
        val source = message.source.ifBlank { "pickle" }
        if (source != "pickle" && !ttsPlatforms) return
        if (ChatTextUtils.senderKey(message) in ttsMuted) return
        // A null from truncate drops the message.
        val text = ChatTextUtils.truncate(message.text) ?: return
        chatChannel.trySend("${message.authorDisplayName.ifBlank { message.authorUsername }}: $text")
    }

    private fun runSpeechLoop() {
        while (true) {
            // Blocks this dedicated thread until a chat line arrives.
            val text = runBlocking { chatChannel.receive() }
            // Rechecked here because TTS may be turned off or the player detached while the line
            // waited.
            if (!ttsOn || player == null) continue
            // Reuses a running synthesizer or tries to load one; if that fails, the line is
            // skipped.
            val synth = speechSynthesizer?.takeIf { it.isRunning } ?: loadSpeechSynthesizer() ?: continue
            val shorts = runCatching {
                synth.speakToSamples(text, PowerShellSpeech.pickVoice(text, voices, ttsVoice), ttsRate)
            }.getOrNull() ?: continue
            // Synthesis can take a while, so the setting is checked again before playing.
            if (!ttsOn) continue
            val gain = ttsVolume.coerceIn(0f, 1f)
            // Each sample is multiplied by the gain, e.g. 10000 at 0.8 becomes 8000. Gain is at
            // most 1, so no sample exceeds the Short range.
            val scaled = ShortArray(shorts.size) { i -> (shorts[i] * gain).toInt().toShort() }
            // Feeds the mixer unless the player reports loopbackOk as false. A player detached
            // meanwhile yields null, which still enqueues.
            if (player?.loopbackOk != false) audioSink.enqueue(scaled)
            audioOutput.enqueue(scaled)
        }
    }

    /**
     * Construction or voice listing failing sets voiceAvailable to false and closes any half-made
     * synthesizer. An empty list still stores and returns the synthesizer.
     */
    private fun loadSpeechSynthesizer(): PowerShellSpeech? {
        val synth = runCatching {
            PowerShellSpeech(AppDataPaths.dataDir.resolve("speech").toFile())
        }.getOrNull()
        val list = synth?.let { runCatching { it.listVoices() }.getOrNull() }
        if (synth == null || list == null) {
            voiceAvailable = false
            synth?.close()
            return null
        }
        voices = list
        voiceAvailable = list.isNotEmpty()
        speechSynthesizer = synth
        return synth
    }

    fun startVoiceLoading() {
        // Skips loading when voices are already known or loading already failed; otherwise loads
        // on a daemon thread.
        if (voices.isNotEmpty() || voiceAvailable == false) return
        thread(isDaemon = true, name = "pickle-voices") {
            val existing = speechSynthesizer
            if (existing != null && existing.isRunning) return@thread
            loadSpeechSynthesizer()
        }
    }

    // ── alert settings ──

    fun setAlertsEnabled(enabled: Boolean) {
        alertsOn = enabled
        // Enabling alerts recentres them, and the anchor and box are saved together with the flag.
        if (enabled) {
            alertAnchor = Anchor.Center
            applyAlertBox(RectLayout.fitInto(alertBox, Anchor.Center), pushAnchor = false)
        }
        settings().updateSettings {
            it.copy(
                alertsOn = enabled,
                alertAnchor = alertAnchor.name,
                alertBox = alertBox.toSpecString(),
            )
        }
    }

    fun applyAlertBox(box: AlertBox, pushAnchor: Boolean) {
        // The box is always clamped. pushAnchor only controls whether the clamped box is
        // persisted.
        alertBox = RectLayout.clampRect(box)
        if (pushAnchor) {
            settings().updateSettings { it.copy(alertBox = alertBox.toSpecString()) }
        }
    }

    fun resetAlertLayout() {
        // Restores the centre anchor and 100% scale and rebuilds the box from them.
        alertAnchor = Anchor.Center
        alertScale = 1f
        applyAlertBox(RectLayout.fromAspect(Anchor.Center, 1f), pushAnchor = false)
        settings().updateSettings { it.copy(alertAnchor = "Center", alertScale = 100, alertBox = alertBox.toSpecString()) }
    }

    fun setAlertSoundEnabled(enabled: Boolean) {
        alertSoundOn = enabled
        settings().updateSettings { it.copy(alertSound = enabled) }
    }

    // ── TTS settings ──

    fun setTtsEnabled(enabled: Boolean) {
        ttsOn = enabled
        settings().updateSettings { it.copy(ttsOn = enabled) }
        if (!enabled) {
            // Drains queued chat lines and buffered audio so nothing old is spoken after turning
            // TTS off.
            while (chatChannel.tryReceive().isSuccess) {}
            audioSink.clear()
            audioOutput.clear()
        } else startVoiceLoading()
    }

    fun toggleTts(): Boolean {
        setTtsEnabled(!ttsOn)
        return ttsOn
    }

    fun setTtsVoiceName(name: String) {
        ttsVoice = name
        settings().updateSettings { it.copy(ttsVoice = name) }
    }

    fun adjustTtsRate(rate: Int) {
        // The rate is clamped to -10..10, e.g. 15 becomes 10.
        ttsRate = rate.coerceIn(-10, 10)
        settings().updateSettings { it.copy(ttsRate = ttsRate) }
    }

    fun adjustTtsVolume(volume: Float) {
        ttsVolume = volume.coerceIn(0f, 1f)
        // Saved as a truncated percent, e.g. 0.456 is stored as 45.
        settings().updateSettings { it.copy(ttsVolume = (ttsVolume * 100).toInt()) }
    }

    fun setTtsPlatformsEnabled(enabled: Boolean) {
        ttsPlatforms = enabled
        settings().updateSettings { it.copy(ttsPlatforms = enabled) }
    }

    fun isMessageMuted(message: LiveStreamChatMessage): Boolean = ChatTextUtils.senderKey(message) in ttsMuted

    fun toggleMessageMuted(message: LiveStreamChatMessage) {
        val key = ChatTextUtils.senderKey(message)
        // Adds the sender key if it is absent and removes it if present.
        ttsMuted = if (key in ttsMuted) ttsMuted - key else ttsMuted + key
        settings().updateSettings { it.copy(ttsMuted = ttsMuted) }
    }

    fun release() {
        // Detaches first so player callbacks stop before the synthesizer and output are closed.
        detachPlayer()
        speechSynthesizer?.close()
        audioOutput.close()
    }

    private companion object {
        /**
         * Unknown platforms get the same green as the test alert.
         */
        fun colorForPlatform(platform: String): Int = when (platform.lowercase()) {
            "twitch" -> 0xFF9146FF.toInt()
            "kick" -> 0xFF53FC18.toInt()
            "youtube" -> 0xFFFF3B3B.toInt()
            "tiktok" -> 0xFF25F4EE.toInt()
            else -> 0xFF7CFC00.toInt()
        }
    }
}
