/*
 * Gathers capturable screens and titled windows into one list, screens first, each entry marked by
 * whether it is a window.
 */
package com.belvalor.desktop.media.rtc

import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer
import dev.onvoid.webrtc.media.video.desktop.WindowCapturer

object DesktopSourceLister {
    fun getSources(): List<ScreenChoice> {
        // Initializes the WebRTC factory class before any capturer is created.
        runCatching { Class.forName("dev.onvoid.webrtc.PeerConnectionFactory", true, DesktopSourceLister::class.java.classLoader) }

        // If creating or querying the screen capturer fails, this yields an empty list rather than
        // throwing, so windows are still listed.
        val screens = runCatching {
            ScreenCapturer().let { capturer ->
                try {
                    // A null or blank title falls back to a 1-based label, so the third untitled
                    // screen gets number 3.
                    capturer.getDesktopSources().mapIndexed { index, source ->
                        ScreenChoice(
                            id = source.id,
                            title = source.title?.takeIf { it.isNotBlank() } ?: "Экран ${index + 1}",
                            window = false,
                        )
                    }
                } finally {
                    // Runs in finally so the capturer is released even when listing throws.
                    capturer.dispose()
                }
            }
        }.getOrDefault(emptyList())

        val windows = runCatching {
            WindowCapturer().let { capturer ->
                try {
                    // Untitled windows are dropped rather than given a fallback label.
                    capturer.getDesktopSources()
                        .filter { it.title != null && it.title.isNotBlank() }
                        .map {
                            ScreenChoice(
                                id = it.id,
                                title = it.title,
                                window = true,
                            )
                        }
                } finally {
                    capturer.dispose()
                }
            }
        }.getOrDefault(emptyList())

        return screens + windows
    }
}
