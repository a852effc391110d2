package com.belvalor.desktop.ui.components

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvalor.desktop.ui.theme.ToggleState

/**
 * Sets the toggle state to hidden whenever a pointer is pressed.
 * Listens on the Initial pass so it sees the event before other
 * pointer handlers can consume it.
 */
internal object PointerPressHandler : PointerInputEventHandler {
    /**
     * Loops for the lifetime of the pointer input block; it ends only when the enclosing scope is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
            while (true) {
                // The Initial pass runs before child handlers, so a press consumed below still
                // hides the toggle state.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                if (event.type == PointerEventType.Press) {
                    ToggleState.visible = false
                }
            }
        }
}
