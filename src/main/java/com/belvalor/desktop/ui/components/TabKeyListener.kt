/*
 * Key handler that sets the shared ToggleState to visible whenever a Tab key event arrives.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import com.belvalor.desktop.ui.theme.ToggleState

internal object TabKeyListener : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)

    private fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.key == Key.Tab) {
            ToggleState.visible = true
        }
        // Always returns false, so the event is never reported as consumed and other key handlers
        // still receive it.
        return false
    }
}
