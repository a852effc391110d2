/*
 * Renders one category filter chip per list index, labelled with the matching game's localized
 * name or, when no game matches, the raw category id.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.shared.data.network.StreamGameDto

class ListItemContent(
    val categoryIds: List<String>,
    val games: MutableState<List<StreamGameDto>>,
    val appViewModel: AppViewModel,
    val categoryName: MutableState<String>,
) {
    @Composable
    fun renderListItem(scope: LazyItemScope, index: Int) {
        val id = categoryIds[index]
        val game = games.value.find { it.id == id }
        val name = game?.let { localizedName(it, appViewModel.language) } ?: id
        val id0 = id
        // A chip shows as selected when categoryName equals its id, and clicking it writes that id
        // there, so the selection moves to the clicked chip when the list redraws.
        val filtered = categoryName.value == id0
        // 点击回调按 id 记住，id 变化时才重建
        val onClick = remember(id0) { SetStateAction(id0, categoryName) }
        FilterChip(name, filtered, onClick)
    }
}
