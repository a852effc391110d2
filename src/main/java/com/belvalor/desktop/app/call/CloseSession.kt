/*
 * Closes the session's video receiver, ignoring any failure or missing session.
 */
package com.belvalor.desktop.app.call

internal class CloseSession(private val controller: VoiceCallController) {
    suspend operator fun invoke() {
        runCatching { controller.peer?.closeVideoReceiver() }
    }
}
