/*
 * Renders a checkbox row for one user id in a lazy list. The row takes its labels from a shared
 * map and its checked state from the selection set.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belvalor.desktop.ui.components.CheckboxRow

class SettingsItemContent(
    private val items: List<String>,
    private val names: SnapshotStateMap<String, Pair<String, String?>>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    fun content(item: LazyItemScope, index: Int) {
        val userId = items[index]
        // An id with no map entry shows an empty label and a null name.
        val (label, name) = names[userId] ?: ("" to null)
        val checked = selected.value.contains(userId)
        // Keying remember on userId reuses one listener per id across recompositions.
        CheckboxRow(checked, remember(userId) { SettingToggleListener(userId, selected) }) {
            PeopleRowContent(name, label).content()
        }
    }
}
