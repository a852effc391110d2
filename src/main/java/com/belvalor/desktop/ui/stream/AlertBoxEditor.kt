/*
 * Maps the alert box held in the controller onto the letterboxed preview frame, renders a sample
 * alert bitmap at the box's pixel size, and lets pointer input move or resize the box by writing
 * new values back to tools.alertBox. Every hit test and drag step starts again from tools.alertBox
 * and frameRect through CropGeometry, so the drawing and the input handling work from the same
 * geometry. The three remembered state values, hoveredMedia, pressedMedia and focused, are set by
 * the pointer handlers and read by the cursor choice and the draw pass to pick between the idle
 * and the active look.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.AlertOverlayController
import com.belvalor.desktop.media.AlertRenderer
import com.belvalor.desktop.media.ResizeHandle
import com.belvalor.desktop.media.StreamAlert
import com.belvalor.desktop.ui.theme.AppColors
import java.awt.Cursor
import kotlin.math.roundToInt

/**
 * Editor overlay for the stream alert box, drawn over the preview frame. It renders
 * a sample alert inside the box, which the user moves and resizes with the mouse
 * through the box's edge and corner handles.
 *
 * Until it is focused or pressed the box is drawn faded with a dashed outline;
 * hovering over it makes it less faded.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AlertBoxEditor(tools: AlertOverlayController, frameWidth: Int, frameHeight: Int, main: AppController) {
    val viewModel = main.container
    val lang = viewModel.language
    // Keyed on the language, so the sample heading and line are picked again whenever the app
    // language changes.
    val alert = remember(lang) {
        viewModel.pickByLanguage(
            ru = "Новый подписчик · Twitch",
            en = "New follower · Twitch",
            de = "Neuer Follower · Twitch",
        ).let { headline ->
            StreamAlert(
                heading = headline,
                line = viewModel.pickByLanguage(
                    ru = "Так выглядит оповещение",
                    en = "This is how an alert looks",
                    de = "So sieht ein Alarm aus",
                ),
                accent = 0xFF7DF9A6.toInt(),
            )
        }
    }
    // The handle under the pointer, or null when the pointer is off the box.
    var hoveredMedia by remember { mutableStateOf<ResizeHandle?>(null) }
    // The handle held during a drag, or null when no drag is running.
    var pressedMedia by remember { mutableStateOf<ResizeHandle?>(null) }
    var focused by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val canvasW = constraints.maxWidth.toFloat()
        val canvasH = constraints.maxHeight.toFloat()
        // frameRect is the area inside the canvas where a frame of frameWidth by frameHeight is
        // shown, and alertRect is the alert box converted into canvas pixels within that area.
        val frameRect = CropGeometry.letterboxRect(canvasW, canvasH, frameWidth, frameHeight)
        val alertRect = CropGeometry.denormalizeRect(tools.alertBox, frameRect)
        // Each side is at least 8 pixels, so a box squeezed to almost nothing still gets a bitmap
        // to render; a width of 3.4 rounds to 3 and becomes 8.
        val previewW = alertRect.width.roundToInt().coerceAtLeast(8)
        val previewH = alertRect.height.roundToInt().coerceAtLeast(8)
        // The bitmap is rendered again only when the text or the pixel size changes, which happens
        // on each resize step; if rendering fails, the result is null and no image is drawn.
        val alertImage = remember(alert, previewW, previewH) {
            runCatching {
                val frame = AlertRenderer.renderBadge(alert, previewW, previewH)
                // Each N32 pixel takes 4 bytes, so one row of the frame is its width times 4.
                org.jetbrains.skia.Image.makeRaster(
                    imageInfo = org.jetbrains.skia.ImageInfo.makeN32Premul(frame.width, frame.height),
                    bytes = frame.bytes,
                    rowBytes = frame.width * 4,
                ).use { it.toComposeImageBitmap() }
            }.getOrNull()
        }
        // The pressed handle wins over the hovered one, so the cursor stays the same during a drag
        // even when the pointer slides off the handle.
        val cursorHandle = pressedMedia ?: hoveredMedia
        val touchPadPx = 9f
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerHoverIcon(PointerIcon(Cursor(CropGeometry.handleCode(cursorHandle))))
                .onPointerEvent(PointerEventType.Move) { event ->
                    val p = event.changes.firstOrNull() ?: return@onPointerEvent
                    // The rect is worked out again from tools.alertBox so the hit test uses the
                    // current box, not the alertRect captured when this modifier was built.
                    hoveredMedia = CropGeometry.hitTest(
                        CropGeometry.denormalizeRect(tools.alertBox, frameRect),
                        p.position,
                        touchPadPx,
                    )
                }
                .onPointerEvent(PointerEventType.Exit) {
                    // While a drag is running, leaving the canvas keeps the box focused.
                    hoveredMedia = null
                    if (pressedMedia == null) focused = false
                }
                .onPointerEvent(PointerEventType.Press) { event ->
                    val p = event.changes.firstOrNull() ?: return@onPointerEvent
                    // A press inside the box focuses it and a press anywhere else clears the
                    // focus.
                    focused = CropGeometry.hitTest(
                        CropGeometry.denormalizeRect(tools.alertBox, frameRect),
                        p.position,
                        touchPadPx,
                    ) != null
                }
                .onFocusChanged { focusState ->
                    if (!focusState.hasFocus && pressedMedia == null) focused = false
                }
                .pointerInput(frameRect) {
                    // A press on the box grabs the handle under the pointer; dragging then moves or resizes the box.
                    awaitEachGesture {
                        // requireUnconsumed = false lets the press start a drag even if another
                        // handler has already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // A press that misses the box ends this gesture without starting a drag,
                        // and pressedMedia stays as it was.
                        val grabbed = CropGeometry.hitTest(
                            CropGeometry.denormalizeRect(tools.alertBox, frameRect),
                            down.position,
                            touchPadPx,
                        ) ?: return@awaitEachGesture
                        pressedMedia = grabbed
                        focused = true
                        // Each drag step passes the previous box and the pointer movement since
                        // the last event to dragRect, so the steps add up to the total movement.
                        drag(down.id) { change ->
                            tools.alertBox = CropGeometry.dragRect(
                                tools.alertBox,
                                frameRect,
                                grabbed,
                                change.positionChange(),
                            )
                            // The change is consumed so other pointer handlers don't act on a
                            // movement that belongs to the box.
                            change.consume()
                        }
                        // Runs when the drag ends or is cancelled; focused stays true, so the box
                        // remains in its active look until a press elsewhere, an exit or a focus
                        // loss clears it.
                        if (pressedMedia != null) pressedMedia = null
                    }
                },
        ) {
            // Dashed outline of the frame area, so the user can see the bounds the box is placed
            // in.
            drawRect(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = frameRect.topLeft,
                size = frameRect.size,
                style = Stroke(width = 1f, pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(6f, 6f))),
            )
            // Idle means the box is neither focused nor being dragged; hovering only changes the
            // alpha, from 0.18 to 0.4.
            val idle = !focused && pressedMedia == null
            val fillAlpha = if (hoveredMedia != null) 0.4f else 0.18f
            alertImage?.let { image ->
                drawImage(
                    image = image,
                    dstOffset = IntOffset(alertRect.left.roundToInt(), alertRect.top.roundToInt()),
                    dstSize = IntSize(previewW, previewH),
                    alpha = if (idle) fillAlpha else 1f,
                )
            }
            // The idle outline is 0.1 more opaque than the image: 0.28 with no hover and 0.5 while
            // hovered.
            if (idle) {
                drawRect(
                    color = AppColors.warningAmber.copy(alpha = fillAlpha + 0.1f),
                    topLeft = alertRect.topLeft,
                    size = alertRect.size,
                    style = Stroke(width = 1f, pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(4f, 4f))),
                )
            } else {
                // The active look has a solid outline plus eight handles, one at each corner and
                // one at each edge midpoint.
                drawRect(
                    color = AppColors.warningAmber,
                    topLeft = alertRect.topLeft,
                    size = alertRect.size,
                    style = Stroke(width = 2f),
                )
                // Each handle is an 8-pixel square centred on its point; a corner at (100, 50)
                // gives a square from (96, 46) to (104, 54).
                val handle = 8f
                listOf(
                    Offset(alertRect.left, alertRect.top),
                    Offset(alertRect.center.x, alertRect.top),
                    Offset(alertRect.right, alertRect.top),
                    Offset(alertRect.left, alertRect.center.y),
                    Offset(alertRect.right, alertRect.center.y),
                    Offset(alertRect.left, alertRect.bottom),
                    Offset(alertRect.center.x, alertRect.bottom),
                    Offset(alertRect.right, alertRect.bottom),
                ).forEach { center ->
                    val origin = Offset(center.x - handle / 2f, center.y - handle / 2f)
                    // A white fill is drawn first and the amber border on top of it, so each
                    // handle shows against both the image and the outline.
                    drawRect(Color.White, origin, Size(handle, handle))
                    drawRect(
                        AppColors.warningAmber,
                        origin,
                        Size(handle, handle),
                        style = Stroke(width = 1.5f),
                    )
                }
            }
        }
    }
}
