package com.belvalor.desktop.app.overlay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel

class AvatarEditorState(private val app: AppController) {
    private val settings get() = app.container.settingsStore

    /**
     * Rule kept by the toggles: click-through can only be on while the overlay is visible.
     */
    private var visible by mutableStateOf(false)
        private set
    private var clickThrough by mutableStateOf(false)
        private set
    /**
     * The stored value is clamped on load, so a missing or out-of-range setting starts inside
     * 20..100 (null gives 70).
     */
    @get:JvmName("opacityValue")
    private var opacity by mutableStateOf(
        OpacityRules.clampOpacity(settings.settings.overlayOpacity)
    )
        private set

    fun isVisible(): Boolean = visible
    fun isClickThrough(): Boolean = clickThrough
    fun getOpacity(): Int = opacity

    fun findChatSession(): LiveStreamViewModel? {
        // The group stream is used only when the user owns it; otherwise this falls back to the
        // live session, which may be null.
        return app.studio.liveSession?.takeIf { app.studio.isOwnStreamLive() }
            ?: app.liveSession
    }

    fun toggleVisible() {
        visible = !visible
        // Hiding the overlay also turns click-through off so the rule above holds.
        if (!visible) {
            clickThrough = false
        }
    }

    fun reset() {
        visible = false
        clickThrough = false
    }

    fun toggleClickThrough() {
        // Click-through cannot be on while the overlay is hidden, so this call does nothing then.
        if (!visible) {
            return
        }
        clickThrough = !clickThrough
    }

    fun adjustOpacity(increase: Boolean) {
        // The new value is persisted at once, so every step is written to settings.
        opacity = OpacityRules.stepOpacity(opacity, increase)
        settings.updateSettings {
            it.copy(overlayOpacity = opacity)
        }
    }

    fun saveBounds(x: Int, y: Int, width: Int, height: Int) {
        settings.updateSettings {
            it.copy(
                overlayX = x,
                overlayY = y,
                overlayWidth = width,
                overlayHeight = height
            )
        }
    }
}
