/*
 * Maps key-down events to actions: Escape runs the given callback and Space toggles the player's
 * pause. Either key reports the event as consumed, and any other key is left unconsumed.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.belvalor.desktop.media.MediaPlayer

internal class KeyEventHandler(
    private val onEscape: () -> Unit,
    private val player: MediaPlayer,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled, so the matching key-up is returned unconsumed.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            Key.Escape -> {
                onEscape()
                true
            }
            Key.Spacebar -> {
                player.togglePause()
                true
            }
            else -> false
        }
    }
}
