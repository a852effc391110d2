/*
 * Polls the machine for a running game and reports it to the server as the user's activity,
 * exposing the detected title and the server's game list as Compose state. start launches one
 * polling loop, stop cancels it and can clear the remote activity, and setPresenceEnabled saves
 * the setting before calling either. lastActivity and lastUpdateTime hold the last value the
 * server accepted, which throttles repeated sends.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.media.WindowEnumerator2
import com.belvalor.shared.data.network.GameActivityRequest
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GamePresenceController(
    private val provider: AppController,
    private val scope: CoroutineScope,
) {
    /**
     * A missing stored setting counts as enabled.
     */
    private val presenceState = mutableStateOf(getSettingsStore().settingsStore.settings.gamePresence ?: true)
    private val titleState = mutableStateOf("")
    private val gamesState = mutableStateOf<List<StreamGameDto>>(emptyList())
    private var pollJob: Job? = null
    private var lastActivity: String? = null
    private var lastUpdateTime: Long = 0L

    private fun getSettingsStore(): AppViewModel = provider.container

    fun getPresenceState(): Boolean = presenceState.value
    private fun setPresenceState(v: Boolean) { presenceState.value = v
    }

    fun getTitleState(): String = titleState.value
    private fun setTitleState(v: String) { titleState.value = v
    }

    fun getGamesState(): List<StreamGameDto> = gamesState.value
    private fun setGamesState(v: List<StreamGameDto>) { gamesState.value = v
    }

    fun start() {
        // Returning early when a loop exists keeps repeated calls from starting a second poller,
        // and nothing starts while presence is off.
        if (pollJob != null || !getPresenceState()) return
        if (getGamesState().isEmpty()) {
            scope.launch {
                // Any failure is swallowed and leaves the list empty, so a later start fetches it
                // again.
                runCatching { getSettingsStore().apiClient.api.streamGames().requireData() }
                    .onSuccess { setGamesState(it) }
            }
        }
        pollJob = scope.launch {
            while (isActive) {
                val detected = withContext(Dispatchers.IO) {
                    // A detection error is treated as no game, so a blank activity is sent if the
                    // last accepted one differed.
                    runCatching { detectRunningGame() }.getOrDefault("")
                }
                setTitleState(detected)

                val now = System.currentTimeMillis()
                // An unchanged activity is only re-sent when non-blank and at least two minutes old
                val shouldSend = when {
                    // With the 30-second delay, a title that stays the same is skipped at 30, 60
                    // and 90 seconds and sent again at about 120 seconds.
                    detected == lastActivity -> detected.isNotBlank() && (now - lastUpdateTime) >= 120_000
                    else -> true
                }
                if (shouldSend) {
                    runCatching {
                        val resp = getSettingsStore().apiClient.api.setGameActivity(GameActivityRequest(detected))
                        // Only an accepted response updates the stored state, so a rejected or
                        // failed send is retried on the next pass.
                        if (resp.isSuccessful) {
                            lastActivity = detected
                            lastUpdateTime = now
                        }
                    }
                }
                delay(30_000)
            }
        }
    }

    fun stop(clearRemote: Boolean = true) {
        pollJob?.cancel()
        pollJob = null
        if (clearRemote) {
            // The remote activity is cleared only if a non-blank activity was accepted earlier.
            if (lastActivity != null && lastActivity!!.isNotBlank()) {
                scope.launch {
                    runCatching { getSettingsStore().apiClient.api.setGameActivity(GameActivityRequest("")) }
                }
            }
        }
        lastActivity = null
        setTitleState("")
    }

    fun setPresenceEnabled(enabled: Boolean) {
        setPresenceState(enabled)
        getSettingsStore().settingsStore.updateSettings { it.copy(gamePresence = enabled) }
        if (enabled) start() else stop()
    }

    private fun detectRunningGame(): String {
        val processArgs = ProcessHandle.allProcesses().iterator().asSequence().mapNotNull { ph ->
            ph.info().command().orElse(null)
        }.toList()
        // Window titles are listed only when some process command ends in javaw.exe; otherwise the
        // detector gets an empty list.
        val hasJavaw = processArgs.any { it.lowercase().endsWith("javaw.exe") }
        val windowTitles = if (hasJavaw) WindowEnumerator2.listWindows().map { it.title } else emptyList()
        return GameDetector.detectGame(processArgs, windowTitles)
    }

    private companion object
}
