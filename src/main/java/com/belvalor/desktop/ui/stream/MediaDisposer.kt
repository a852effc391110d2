/*
 * On dispose, this closes the player and, when a mute flag was given, applies that flag to the
 * other player.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.DisposableEffectResult
import com.belvalor.desktop.media.MediaPlayer

class MediaDisposer(
    private val player: MediaPlayer,
    private val muted: Boolean?,
    private val other: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.close()
        muted?.let { other.isMuted = it }
    }
}
