/*
 * Draws one filter chip per string, selected when it equals the current description. Each chip
 * gets a click action remembered per string and built from description and that string.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StringItemContent(
    private val items: List<String>,
    private val description: MutableState<String>,
) {
    @Composable
    fun StringItemContent(scope: LazyItemScope, index: Int) {
        val desc = items[index]
        val selected = description.value == desc
        val onClick = remember(desc) { ToggleValueAction(description, desc) }
        FilterChip(desc, selected, onClick)
    }

}
