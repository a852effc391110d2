/*
 * Splits a section drag into three steps on Compose state owned by the caller, and they must run
 * in the order start, move, end. startDrag records where the drag began and copies the saved
 * layout into the hover and target states. moveDrag follows the pointer, picks a column and a
 * slot, and rebuilds the target layout. endDrag clears the drag state and saves the target only
 * when it differs from the saved columns. The steps share sourceZones as the saved layout,
 * hoverZones as the layout without the dragged section, and targetZones as the layout with it at
 * the candidate place.
 */
package com.belvalor.desktop.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.shared.domain.model.DesktopColumns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The drag of one profile section between the columns (0 = top, 1 = left, 2 = right): the section
 * follows the pointer, lands before the first section of the column under the pointer whose
 * centre lies below it, and the new layout is saved on release.
 */
object ProfileGestures {
    fun readRect(rect: MutableState<Rect>): Rect = rect.value

    fun startDrag(
        zoneBounds: SnapshotStateMap<String, Rect>,
        coroutineScope: CoroutineScope,
        startOffset: MutableState<Offset>,
        hoverZones: MutableState<Zones>,
        sourceZones: MutableState<Zones>,
        endRect: MutableState<Rect>,
        dragOffset: MutableState<Offset>,
        targetZones: MutableState<Zones>,
        dragLabel: MutableState<String>,
        isDragging: MutableState<Boolean>,
        offsetAnimation: Animatable<Offset, AnimationVector2D>,
        key: String,
        position: Offset,
    ) {
        // The press point is kept so that later moves can rebuild the absolute pointer from the
        // accumulated offset.
        startOffset.value = position
        dragOffset.value = Offset.Zero
        dragLabel.value = key
        // The drop place is found among the other sections, so the dragged one is left out.
        hoverZones.value = sourceZones.value.withoutItem(key)
        // The target starts as the saved layout, so a release without movement saves nothing.
        targetZones.value = sourceZones.value
        // The drop marker starts on the section's own bounds, or on an empty rect when they
        // haven't been measured yet.
        endRect.value = zoneBounds[key] ?: Rect.Zero
        isDragging.value = true
        // The reset runs in a coroutine because snapTo suspends.
        coroutineScope.launch { offsetAnimation.snapTo(Offset.Zero) }
    }

    fun moveDrag(
        coroutineScope: CoroutineScope,
        dragLabel: MutableState<String>,
        dragOffset: MutableState<Offset>,
        startOffset: MutableState<Offset>,
        hoverZones: MutableState<Zones>,
        density: Density,
        columnIndex: Int,
        indexBounds: SnapshotStateMap<Int, Rect>,
        dragBounds: MutableState<Rect>,
        zoneBounds: SnapshotStateMap<String, Rect>,
        scaleState: MutableState<Float>,
        targetZones: MutableState<Zones>,
        offsetAnimation: Animatable<Offset, AnimationVector2D>,
        endRect: MutableState<Rect>,
        key: String,
        delta: Offset,
    ) {
        // Deltas accumulate, so the offset is the total distance from the press point.
        dragOffset.value += delta
        scaleState.value = 1.03f
        val offset = dragOffset.value
        coroutineScope.launch { offsetAnimation.snapTo(offset) }
        // The pointer's absolute position is the press point plus that total offset.
        val pointer = startOffset.value + offset
        // Other columns are hit-tested 8 dp larger, so a pointer just outside one still counts as
        // inside it.
        val margin = with(density) { 8.dp.toPx() }
        // The section's own column wins while the pointer is in it; outside every column it goes
        // back to its own column.
        val column = if (readRect(dragBounds).contains(pointer)) {
            columnIndex
        } else {
            indexBounds.entries.firstOrNull { (_, rect) -> rect.inflate(margin).contains(pointer) }?.key ?: columnIndex
        }
        // The columns are indexed as top, left and right, matching 0, 1 and 2.
        val others = hoverZones.value.let { listOf(it.top, it.left, it.right) }[column]
        // The slot is the number of sections whose centre lies above the pointer. With centres at
        // 100 and 300 and the pointer at 200, the slot is 1, between the two. Sections whose
        // bounds haven't been measured don't count.
        val index = others.count { other -> zoneBounds[other]?.let { it.center.y < pointer.y } == true }
        targetZones.value = hoverZones.value.withItemAt(column, index, key)
        // The marker goes on the section the dragged one lands before, or on the column's own
        // bounds when it lands last, and otherwise on an empty rect.
        endRect.value = others.getOrNull(index)?.let { zoneBounds[it] } ?: indexBounds[column] ?: Rect.Zero
    }

    fun endDrag(
        coroutineScope: CoroutineScope,
        sourceZones: MutableState<Zones>,
        isDragging: MutableState<Boolean>,
        offsetAnimation: Animatable<Offset, AnimationVector2D>,
        startRect: MutableState<Rect>,
        endRect: MutableState<Rect>,
        targetZones: MutableState<Zones>,
        dragLabel: MutableState<String>,
        hoverZones: MutableState<Zones>,
        appViewModel: AppViewModel,
        appController: AppController,
        profileViewModel: ProfileViewModel,
        zoneContent: Map<String, @Composable () -> Unit>,
        columns: DesktopColumns,
    ) {
        val target = targetZones.value
        isDragging.value = false
        dragLabel.value = ""
        startRect.value = Rect.Zero
        endRect.value = Rect.Zero
        // The drag state is cleared before the comparison, so even a drop that saves nothing still
        // ends the drag.
        coroutineScope.launch { offsetAnimation.snapTo(Offset.Zero) }
        // A drop that leaves every column as saved sends nothing.
        if (DesktopColumns(target.left, target.right, target.top) == columns) return
        // The local layout is updated before saving, so the new order shows without waiting for
        // the save.
        sourceZones.value = target
        profileViewModel.saveLayout(target)
    }
}
