/*
 * Starts a voice recording and publishes the recorder through shared state only if start returns
 * without throwing. The lambda passed to start is a callback that shows the five-minute-limit
 * message in the app language. When start fails, recordingState is left unchanged and a
 * microphone-unavailable toast is shown instead.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.media.VoiceRecorder
import kotlinx.coroutines.CoroutineScope

internal class MicrophoneCheckAction(
    private val recorder: VoiceRecorder,
    private val appController: AppController,
    private val appVm: AppViewModel,
    private val recordingState: MutableState<VoiceRecorder?>
) {
    suspend fun CoroutineScope.runSuspend() {
        runCatching { recorder.start { appController.showToast(appVm.pickByLanguage("Голосовое ограничено 5 минутами", "Voice notes stop at 5 minutes", "Sprachnachrichten enden nach 5 Minuten")) } }
            .onSuccess { recordingState.value = recorder }
            .onFailure { appController.showToast(appVm.pickByLanguage("Микрофон недоступен. Проверь его в настройках Windows.", "The microphone is unavailable. Check it in Windows settings.", "Das Mikrofon ist nicht verfügbar. Prüfe die Windows-Einstellungen.")) }
    }
}
