/*
 * Pointer-event callback that sets the shared pressed flag to true; PressEndListener resets the
 * same state to false.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

class PressStartListener(
    private val pressed: MutableState<Boolean>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    fun onPressStart(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        // Neither scope nor event is read, so every event received marks the press as started.
        pressed.value = true
    }

    override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        onPressStart(scope, event)
    }
}
