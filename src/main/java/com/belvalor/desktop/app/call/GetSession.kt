/*
 * Returns the controller's current WebRTC session, or null when there is none.
 */
package com.belvalor.desktop.app.call

internal class GetSession(private val controller: VoiceCallController) {
    suspend operator fun invoke() = controller.peer
}
