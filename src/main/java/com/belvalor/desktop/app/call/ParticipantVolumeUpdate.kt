/*
 * Sends one participant's volume, widened to Double, to the controller's current peer; without a
 * peer it does nothing.
 */
package com.belvalor.desktop.app.call

import kotlinx.coroutines.CoroutineScope

internal class ParticipantVolumeUpdate(
    private val controller: VoiceCallController,
    private val participantId: String,
    private val volume: Float,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        controller.peer?.setPeerVolume(participantId, volume.toDouble())
    }
}
