/*
 * Runs the leave path and the P2P watchdogs of a voice call on the controller's coroutine scope,
 * reading the shared call state each time a check fires. Each watcher is keyed by a call id, so a
 * check that wakes after the call has changed does nothing. When P2P fails to connect in time or
 * stays lost, control passes to switchToSfu or onP2pLost with a true flag.
 */
package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.audio.AudioSession
import com.belvalor.shared.data.network.VoiceApi
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Голосовой звонок: режим P2P с отслеживанием соединения.
 *
 * Состояние в [state]; события для UI — в [events].
 */
/** Время ожидания P2P-соединения (мс). */
const val P2P_GRACE_MS = 12_000L

class VoiceCallController(
    private val factory: ClientFactory,
    private val speaker: AudioSpeaker,
    private val mic: AudioMic,
    private val events: MutableSharedFlow<VoiceCallEvent> = MutableSharedFlow(extraBufferCapacity = 64),
    private val signOut: () -> Unit = {},
    private val recovery: RecoveryService? = null,
) {

    // A blank roomId skips the server call, but the audio is still stopped and cleared.
    fun leave(roomId: String) {
        scope.launch {
            if (roomId.isNotBlank()) {
                api.leave(roomId)
            }
            // Остановка аудио выполняется в медиа-контексте.
            withContext(mediaContext) {
                audio?.stop()
                audio = null
            }
        }
    }

    private fun startP2pWatchers(callId: Long) {
        // Если P2P не соединился за отведённое время — переключение с принудительным флагом.
        scope.launch {
            delay(P2P_GRACE_MS)
            // State is re-read after the wait: if the call id changed or p2pState reached
            // connected within the 12 s, no switch happens.
            if (state.callId == callId && state.mode == "p2p" && state.p2pState != "connected") {
                switchToSfu(callId, true)
            }
        }
        // Каждые 4 с проверка: P2P потерян дольше 3 с.
        scope.launch {
            // The loop ends on its next wake once the call id no longer matches.
            while (isActive && state.callId == callId) {
                delay(4_000L)
                val current = state
                // Because checks run every 4 s, a loss that began at time t is acted on between
                // about 3 and 7 s later, at the first check where more than 3 s have passed.
                if (p2pEnabled && current.mode == "p2p" && current.p2pState == "lost" &&
                    p2pLostAt > 0L && System.currentTimeMillis() - p2pLostAt > 3_000L
                ) {
                    onP2pLost(callId, true)
                }
            }
        }
        scope.launch {
            val running = withContext(mediaContext) { audio?.isRunning() }
            val firstSample = async { runCatching { audio?.measure() }.getOrNull() }
            val secondSample = async { runCatching { audio?.measure() }.getOrNull() }
        }
    }
}
