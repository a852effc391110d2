package com.belvalor.desktop.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset

/**
 * Awaits right-button presses and invokes [onPress] with the position of the
 * first pointer change, consuming all changes of that event. Runs until the
 * enclosing coroutine is cancelled.
 */
suspend fun AwaitPointerEventScope.detectSecondaryPress(onPress: (IntOffset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        // Only presses count; a move or release while the right button is held is ignored.
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Multi-pointer events report only the first change's position, truncated towards zero
            // to whole pixels.
            val first = event.changes.first()
            val offset = IntOffset(first.position.x.toInt(), first.position.y.toInt())
            onPress(offset)
            // Consuming after the callback lets onPress run before other handlers see the event as
            // consumed.
            event.changes.forEach { it.consume() }
        }
    }
}
