/*
 * Pointer-event callback that clears the shared pressed flag; PressStartListener sets the same
 * state to true.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

class PressEndListener(
    private val pressed: MutableState<Boolean>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    fun onPressEnd(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        // Scope and event are not read, so any event ends the press.
        pressed.value = false
    }

    override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        onPressEnd(scope, event)
    }
}
