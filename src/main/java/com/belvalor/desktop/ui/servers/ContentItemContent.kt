/*
 * Renders one row of a lazy list of content items. It looks up the item by index, marks it
 * selected when its id matches selectedItem's, and passes both to ItemActions with a click action
 * built from state and that item.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.ContentItemDto

class ContentItemContent(
    private val items: List<ContentItemDto>,
    private val selectedItem: ContentItemDto?,
    private val controller: AppController,
    private val state: MutableState<Long?>,
) {
    @Composable
    fun DtoItemContent(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null selectedItem makes this false for every row.
        val isSelected = selectedItem?.id == item.id

        // The click action is remembered per item, so the same object is reused across
        // recompositions until the row's item changes.
        ItemActions(
            item = item,
            isSelected = isSelected,
            controller = controller,
            onClick = remember(item) { SelectContentIdAction(state, item) },
        )
    }

}
