/*
 * Lets the user drag one social link entry to reorder the list while the drag is in progress. On
 * drag start, the entry becomes selected and dragOffset is set to the entry's rect top-left plus
 * the touch point. Each move shifts dragOffset, and once it lies inside another entry's rect, this
 * key is moved to that entry's slot in socialOrder. When the drag ends, the selection is cleared
 * and the order is saved; a cancel clears the selection and rebuilds the order from the profile.
 * All state sits in Compose snapshot holders that the caller shares across entries.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.app.upload.ListOrdering
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

// Drag-to-reorder handling for a single social link entry identified by key.
internal class SocialDragHandler(
    private val rects: SnapshotStateMap<String, Rect>,
    private val key: String,
    private val selectedKey: MutableState<String?>,
    private val dragOffset: MutableState<Offset>,
    private val socialOrder: MutableState<List<String>>,
    private val profile: UserProfile,
    private val order: List<String>,
    private val coroutineScope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val controller: AppController,
    private val profileViewModel: ProfileViewModel,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The lambdas are positional and follow detectDragGestures' parameter order: start, end,
        // cancel, then each move.
        detectDragGestures({ offset -> startDragSelection(offset) }, {
            endDrag()
        }, {
            reorderLinks()
        }, { change, dragAmount -> onDragMove(change, dragAmount) })
    }

    private fun endDrag() {
        selectedKey.value = null
        // The live socialOrder value is saved, so the order built up during the drag is what gets
        // stored.
        saveSocialOrder(profile, order, coroutineScope, appViewModel, controller, profileViewModel, socialOrder, socialOrder.value)
    }

    private fun startDragSelection(offset: Offset) {
        // If no rect is recorded for this key, nothing is selected and dragOffset keeps its
        // previous value.
        val currentRect = rects[key] ?: return
        selectedKey.value = key
        // This converts the local touch point into the rects' space; for example, top-left (0,
        // 120) plus touch (10, 8) gives (10, 128).
        dragOffset.value = currentRect.topLeft + offset
    }

    private fun onDragMove(change: PointerInputChange, dragAmount: Offset) {
        // The change is consumed so other gesture handlers that check consumption don't act on the
        // same movement.
        change.consume()
        dragOffset.value = dragOffset.value + dragAmount

        // First other entry whose bounds contain the current drag position.
        val targetIndex = socialOrder.value.indexOfFirst { item ->
            item != key && rects[item]?.contains(dragOffset.value) == true
        }
        
        // The list changes only while the pointer is over another entry, so hovering over this
        // entry or over a gap changes nothing.
        if (targetIndex >= 0) {
            val currentIndex = socialOrder.value.indexOf(key)
            socialOrder.value = ListOrdering.moveItem(socialOrder.value, currentIndex, targetIndex)
        }
    }

    // Drag cancelled: rebuild the order from the profile's links.
    private fun reorderLinks() {
        selectedKey.value = null
        socialOrder.value = ListOrdering.orderedNonBlankValues(profile.socialLinks, order)
    }
}
