/*
 * Lifts one ban through the voice API, then increments an Int state so observers can react.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.shared.data.network.VoiceBanDto
import kotlinx.coroutines.CoroutineScope

/**
 * Lifts a ban and bumps the state counter afterwards.
 */
internal class UnbanParticipant(
    private val voice: VoiceCallController,
    private val serverId: Long,
    private val ban: VoiceBanDto,
    private val state: MutableState<Int>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        voice.voiceApi.unban(serverId, ban.id)
        // Runs after unban returns, even when it fails, since its result is ignored.
        state.value++
    }
}
