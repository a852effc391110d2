/*
 * Draws one category chip per title. The label comes from Categories.tagLabel in the view model's
 * language, but selection compares the raw title with category.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.servers.Categories

class TitleItemContent(
    private val items: List<String>,
    private val viewModel: AppViewModel,
    private val category: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        val title = items[index]
        val label = Categories.tagLabel(title, viewModel.language)
        val selected = category.value == title
        // Keyed on title, so the action survives recompositions; it holds category, expanded and
        // this title.
        val onClick = remember(title) { ClearSelectionAction(category, expanded, title) }
        FilterChip(label, selected, onClick)
    }

}
