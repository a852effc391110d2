/*
 * Runs one press-to-release gesture: it waits for a press, picks the content zone under it, and
 * turns later movement into a drag driven through ProfileGestures. The press position is offset by
 * the top-left of dragBounds before it is tested against the zone rects. Movement is summed until
 * it passes half the touch slop; then startDrag runs, followed by moveDrag with the summed
 * movement, and later events pass only their own delta. On release, endDrag runs only if a drag
 * began, and the function returns.
 */
package com.belvalor.desktop.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.shared.domain.model.DesktopColumns
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.runPointerLoop(zoneBounds: SnapshotStateMap<String, Rect>, dragBounds: MutableState<Rect>, zoneContent: Map<String, @Composable () -> Unit>, slop: Float, coroutineScope: CoroutineScope, sourceZones: MutableState<Zones>, isDragging: MutableState<Boolean>, offsetAnimation: Animatable<Offset, AnimationVector2D>, startRect: MutableState<Rect>, endRect: MutableState<Rect>, targetZones: MutableState<Zones>, dragLabel: MutableState<String>, hoverZones: MutableState<Zones>, appViewModel: AppViewModel, appController: AppController, profileViewModel: ProfileViewModel, columns: DesktopColumns, zoneBoundsCopy: SnapshotStateMap<String, Rect>, startOffset: MutableState<Offset>, dragOffset: MutableState<Offset>, density: Density, columnIndex: Int, indexBounds: SnapshotStateMap<Int, Rect>, scaleState: MutableState<Float>) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPosition = down.position + ProfileGestures.readRect(dragBounds).topLeft
    // Takes the first entry whose id has content and whose rect, grown by slop on every side,
    // holds the press; with slop 8, a rect spanning x 0 to 100 accepts x 105. With no match the
    // function returns before consuming, leaving the press for other handlers.
    val sourceZone = zoneBounds.entries
        .firstOrNull { (zoneId, rect) -> zoneId in zoneContent && rect.inflate(slop).contains(downPosition) }
        ?.key ?: return
    // Marks the press consumed so handlers that skip consumed input ignore it.
    down.consume()

    var dragStarted = false
    var totalDrag = Offset.Zero

    while (true) {
        val event = awaitPointerEvent()
        // Follows the pointer that pressed, by its id, and falls back to the first change
        // otherwise.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
        // A release before the drag started ends the gesture with no ProfileGestures calls.
        if (!change.pressed) {
            change.consume()
            if (dragStarted) {
                ProfileGestures.endDrag(
                    coroutineScope,
                    sourceZones,
                    isDragging,
                    offsetAnimation,
                    startRect,
                    endRect,
                    targetZones,
                    dragLabel,
                    hoverZones,
                    appViewModel,
                    appController,
                    profileViewModel,
                    zoneContent,
                    columns,
                )
            }
            break
        }

        // The delta is read before consuming, since positionChange reports zero for a consumed
        // change.
        val delta = change.positionChange()
        change.consume()

        if (!dragStarted) {
            totalDrag += delta
            // The drag begins once the pointer has moved more than half the touch slop
            if (totalDrag.getDistance() > viewConfiguration.touchSlop / 2f) {
                // Example: with a touch slop of 18, movement summing to (6, 8) has a distance of
                // 10, which is above 9, so this branch runs.
                dragStarted = true
                ProfileGestures.startDrag(
                    zoneBoundsCopy,
                    coroutineScope,
                    startOffset,
                    hoverZones,
                    sourceZones,
                    endRect,
                    dragOffset,
                    targetZones,
                    dragLabel,
                    isDragging,
                    offsetAnimation,
                    sourceZone,
                    downPosition,
                )
                // Passes the summed movement so the distance covered before the threshold is also
                // applied.
                ProfileGestures.moveDrag(
                    coroutineScope,
                    dragLabel,
                    dragOffset,
                    startOffset,
                    hoverZones,
                    density,
                    columnIndex,
                    indexBounds,
                    dragBounds,
                    zoneBoundsCopy,
                    scaleState,
                    targetZones,
                    offsetAnimation,
                    endRect,
                    sourceZone,
                    totalDrag,
                )
            }
        } else if (delta != Offset.Zero) {
            // Events with no movement skip moveDrag.
            ProfileGestures.moveDrag(
                coroutineScope,
                dragLabel,
                dragOffset,
                startOffset,
                hoverZones,
                density,
                columnIndex,
                indexBounds,
                dragBounds,
                zoneBoundsCopy,
                scaleState,
                targetZones,
                offsetAnimation,
                endRect,
                sourceZone,
                delta,
            )
        }
    }
}
