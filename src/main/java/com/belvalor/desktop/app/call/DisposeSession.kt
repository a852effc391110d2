package com.belvalor.desktop.app.call

/** Tears down the live WebRTC session if there is one. Idempotent. */
internal class DisposeSession(private val controller: VoiceCallController) {
    suspend operator fun invoke() {
        controller.peer?.dispose()
        // Clearing the reference after dispose makes a second call a no-op.
        controller.peer = null
    }
}
