/*
 * Reads one state snapshot, then either swaps the source on an existing screen call, or builds an
 * offer locally, sends it through voiceApi and applies the server's answer. Peer work runs on the
 * controller's dispatcher, and the sharing flag is set only if the session is unchanged.
 */
package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.ScreenChoice
import com.belvalor.desktop.media.rtc.ScreenQuality
import com.belvalor.shared.data.network.VoiceCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Starts sharing the chosen screen, or swaps the shared source when a call is
 * already up, and reports whether it succeeded.
 */
internal class ToggleShareScreen(
    private val enabled: Boolean,
    private val controller: VoiceCallController,
    private val onResult: (Boolean) -> Unit,
    private val choice: ScreenChoice,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // enabled only picks the quality: true gives FULL_HD, false gives HD.
        val quality = if (enabled) ScreenQuality.FULL_HD else ScreenQuality.HD
        val snapshot = controller.state
        val result = when {
            // Without a session there is nothing to share into, so the result is false and the
            // peer is not touched.
            !snapshot.hasSession -> false
            snapshot.hasCall -> withContext(controller.dispatcher) {
                // A thrown error or a missing peer both count as failure.
                runCatching { controller.peer?.replaceScreenSource(choice, quality) ?: false }
                    .getOrDefault(false)
            }
            else -> {
                val offer = withContext(controller.dispatcher) {
                    runCatching { controller.peer?.startScreenShare(choice, quality) }.getOrNull()
                }
                // A null offer skips the server request, so outcome stays null and the cleanup
                // branch runs.
                val outcome = offer
                    ?.let { controller.voiceApi.shareScreen(snapshot.sessionKey, it) }
                if (outcome is VoiceCall.Ok) {
                    withContext(controller.dispatcher) {
                        controller.peer?.applyScreenAnswer(outcome.value) ?: false
                    }
                } else {
                    // The server did not accept the share; stop it locally.
                    withContext(controller.dispatcher) {
                        runCatching { controller.peer?.stopScreenShare() }
                    }
                    false
                }
            }
        }
        // Comparing with the snapshot's key keeps a result from a session that changed in the
        // meantime from marking the new session as sharing.
        if (result && controller.state.sessionKey == snapshot.sessionKey) {
            controller.state = controller.state.copy(sharingScreen = true)
        }
        onResult(result)
    }
}
