/*
 * Lets the user move or resize the alert box over the video by dragging. On drag start it
 * hit-tests the pointer against the box converted to pixels within rect, stores the handle in
 * shared state, and sets focus when a handle is hit. Each drag event converts the pixel delta into
 * a fraction of rect and applies the resized box with pushAnchor false. Drag end commits the
 * current box once with pushAnchor true. Clearing the handle on end or cancel means a drag that
 * starts outside the box changes nothing.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvalor.desktop.app.stream.AlertOverlayController
import com.belvalor.desktop.media.RectLayout
import com.belvalor.desktop.media.ResizeHandle

private class MediaDragGestureHandler(
    private val controller: AlertOverlayController,
    private val rect: Rect,
    private val scale: Float,
    private val handle: MutableState<ResizeHandle?>,
    private val focused: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // scale serves as the hit tolerance in pixels. Events are consumed only while a handle is
        // active, and a 40-pixel drag over an 800-pixel-wide rect becomes dx 0.05.
        detectDragGestures(
            onDragStart = { position ->
                handle.value = CropGeometry.hitTest(CropGeometry.denormalizeRect(controller.alertBox, rect), position, scale)
                if (handle.value != null) {
                    // Focus is only ever set here, so a drag that misses the box leaves focus as
                    // it was.
                    focused.value = true
                }
            },
            onDragEnd = {
                handle.value?.let { controller.applyAlertBox(controller.alertBox, pushAnchor = true) }
                handle.value = null
            },
            onDragCancel = { handle.value = null },
            onDrag = { change, dragAmount ->
                val activeHandle = handle.value ?: return@detectDragGestures
                change.consume()
                // Drag amount is converted to a fraction of the video area
                val next = RectLayout.resizeRect(
                    controller.alertBox,
                    activeHandle,
                    dx = dragAmount.x / (rect.right - rect.left),
                    dy = dragAmount.y / (rect.bottom - rect.top),
                )
                controller.applyAlertBox(next, pushAnchor = false)
            },
        )
    }
}
