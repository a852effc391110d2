/*
 * Closes the hotkey listener, if one exists, when the owning Compose effect is disposed.
 */
package com.belvalor.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.belvalor.desktop.core.HotkeyListener

private class CloseDisposer(private val listener: HotkeyListener?) : DisposableEffectResult {
    override fun dispose() { listener?.close() }
}
