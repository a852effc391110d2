/*
 * Closes the given media player when the Compose effect that returned this result is disposed.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.belvalor.desktop.media.MediaPlayer

class ResourceDisposer(private val player: MediaPlayer) : DisposableEffectResult {
    override fun dispose() = player.close()
}
