/*
 * Turns a noise-suppression level name into a WebRTC audio processing config. normalize maps null
 * or unrecognised names to "normal", and buildConfig then enables suppression for every name
 * except "off".
 */
package com.belvalor.desktop.media.rtc

import dev.onvoid.webrtc.media.audio.AudioProcessingConfig

/**
 * WebRTC-native capture cleanup. Echo cancellation, high-pass filtering and
 * adaptive gain are always on; only the noise-suppression level varies.
 */
object AudioProcessingPresets {
    private val levels = listOf("off", "normal", "strong")

    fun normalize(level: String?): String = level?.takeIf { it in levels } ?: "normal"

    fun buildConfig(level: String): AudioProcessingConfig =
        AudioProcessingConfig().apply {
            echoCanceller.enabled = true
            highPassFilter.enabled = true
            gainControl.enabled = true
            gainControl.adaptiveDigital.enabled = true
            noiseSuppression.enabled = level != "off"
            // For "off" this still picks MODERATE, but suppression is already disabled above.
            noiseSuppression.level = if (level == "strong") {
                AudioProcessingConfig.NoiseSuppression.Level.VERY_HIGH
            } else {
                AudioProcessingConfig.NoiseSuppression.Level.MODERATE
            }
        }
}
