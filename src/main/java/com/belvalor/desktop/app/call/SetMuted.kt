package com.belvalor.desktop.app.call

/** Mute / unmute the local mic. */
internal class SetMuted(private val controller: VoiceCallController, private val muted: Boolean) {
    /**
     * Returns null and does nothing when there is no live session.
     */
    suspend operator fun invoke() = controller.peer?.setLocalAudioMuted(muted)
}
