package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.AudioChoice

/**
 * Applies the chosen call devices to the live session and returns its result.
 * No session gives false.
 */
internal class AttachTrack(private val controller: VoiceCallController, private val choice: AudioChoice) {
    /**
     * Only the session's result is returned; a missing session never throws.
     */
    suspend operator fun invoke(): Boolean = controller.peer?.applyAudioDevices(choice) ?: false
}
