/*
 * Wraps an unban as a no-argument callback that starts a coroutine in the given scope running
 * UnbanParticipant with the same server, ban and counter.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.shared.data.network.VoiceBanDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the unban of a ban entry in the given scope.
 */
internal class BanAction(
    private val scope: CoroutineScope,
    private val voice: VoiceCallController,
    private val serverId: Long,
    private val ban: VoiceBanDto,
    private val state: MutableState<Int>,
) : () -> Unit {
    fun launchUnban() {
        // Returns at once; the unban runs inside scope, so cancelling that scope cancels it.
        scope.launch {
            UnbanParticipant(voice, serverId, ban, state).runSuspend(this)
        }
    }

    override fun invoke() {
        launchUnban()
    }
}
