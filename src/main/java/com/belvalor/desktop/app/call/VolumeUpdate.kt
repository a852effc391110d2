/*
 * Forwards the value as a Double to the controller's current peer, and does nothing while no peer
 * exists.
 */
package com.belvalor.desktop.app.call

import kotlinx.coroutines.CoroutineScope

/** Sets the call's master volume. */
internal class VolumeUpdate(
    private val controller: VoiceCallController,
    private val volume: Float,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        controller.peer?.setMasterVolume(volume.toDouble())
    }
}
