package com.belvalor.desktop.media.rtc

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDevice

/**
 * Resolves WebRTC audio device objects by name.
 */
object AudioDevices {
    /**
     * Case-insensitive substring, so any name containing "usb" counts.
     */
    private fun isUsb(name: String): Boolean = name.contains("USB", ignoreCase = true)

    /** Preferred device name match → USB microphone → default. */
    fun findCaptureDevice(deviceName: String?): AudioDevice? =
        runCatching {
            val devs = MediaDevices.getAudioCaptureDevices()
            // Exact, case-sensitive name match; a null name skips straight to the USB fallback.
            deviceName?.let { n -> devs.firstOrNull { it.name == n } }
                ?: devs.firstOrNull { isUsb(it.name) }
                ?: MediaDevices.getDefaultAudioCaptureDevice()
        }.getOrNull()

    /** Preferred device name match → USB speaker → default. */
    fun findRenderDevice(deviceName: String?): AudioDevice? =
        runCatching {
            // Any failure from device enumeration yields null rather than throwing.
            val devs = MediaDevices.getAudioRenderDevices()
            deviceName?.let { n -> devs.firstOrNull { it.name == n } }
                ?: devs.firstOrNull { isUsb(it.name) }
                ?: MediaDevices.getDefaultAudioRenderDevice()
        }.getOrNull()
}
