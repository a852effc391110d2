/*
 * Small helpers for a Compose media picker: thin readers and writers over MutableState hold the
 * picker tab, search text, category list, GIF results, page number and the loading, searching and
 * has-more flags, while item emitters fill lazy lists and grids with category chips, GIF cells,
 * sticker cells or a numbered grid. Category chips write their query into the search state, so
 * clicking one acts like typing that text. GIF and sticker cells are keyed by slug and token so
 * each cell keeps its identity as the list changes. isNearEnd reports when scrolling nears the end
 * of a grid.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.GifCategoryDto
import com.belvalor.shared.data.network.GifItem
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.StickerDto
import kotlinx.coroutines.CoroutineScope

/**
 * Switches the picker to the Gifs tab through setTab, the same path any other tab change takes.
 */
private fun selectGifsTab(state: MutableState<PickerTab>) = setTab(state, PickerTab.Gifs)

private fun getTab(state: MutableState<PickerTab>): PickerTab = state.value

private fun setTab(state: MutableState<PickerTab>, tab: PickerTab) { state.value = tab }

/**
 * The value itself becomes the lazy item key, so the values passed in must be unique within one
 * grid.
 */
private fun indexKey(index: Int): Any = index

// True once the last visible item is within six items of the end of the grid.
internal fun isNearEnd(state: LazyGridState): Boolean {
    // With nothing laid out, there is no visible item, so the index falls back to 0.
    val lastVisibleIndex = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // Example: 30 items with index 24 last visible gives 24 >= 24, which is true. With fewer than
    // seven items the threshold is zero or below, so the result is always true; 5 items gives 0 >=
    // -1.
    return lastVisibleIndex >= state.layoutInfo.totalItemsCount - 6
}

private fun onSearchChanged(state: MutableState<String>, text: String) { writeSearchText(state, text) }

/**
 * The chip replaces the search text with the category's query, not its displayed name.
 */
private fun selectCategory(category: GifCategoryDto, state: MutableState<String>) { writeSearchText(state, category.query) }

@Composable
private fun showCategoryItem(state: MutableState<List<GifCategoryDto>>, searchState: MutableState<String>, scope: LazyItemScope, index: Int) {
    // The category is looked up by position in the current state value each time this cell
    // composes.
    val category = readCategories(state)[index]
    // The click lambda is remembered per category, so a new one is made only when the category
    // changes. A null indication draws no ripple, and the hand cursor marks the chip as clickable.
    AppText(
        text = category.name,
        style = AppTypography.bodySmall,
        modifier = Modifier
            .clip(shape = AppAssets.cutSmall)
            .background(color = AppColors.brandTeal)
            .pointerHoverIcon(icon = PointerIcon.Hand)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember(category) { { selectCategory(category, searchState) } })
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = AppColors.paleMint,
        maxLines = 1,
    )
}

/**
 * The count is taken from the category list at the time of the call, and each item's LazyItemScope
 * is passed on as this.
 */
private fun addCategoryItems(state: MutableState<List<GifCategoryDto>>, searchState: MutableState<String>, scope: LazyListScope) {
    scope.items(count = readCategories(state).size) { index ->
        showCategoryItem(state, searchState, this, index)
    }
}

private fun gifKey(item: GifItem): Any = item.slug

private fun addGifItems(state: MutableState<List<GifItem>>, coroutineScope: CoroutineScope, api: PickleApi, query: String, onSelect: (Any?) -> Unit, controller: AppController, viewModel: AppViewModel, loadingState: MutableState<Boolean>, pageState: MutableState<Int>, gridScope: LazyGridScope) {
    val gifs = readGifs(state)
    // The key and the content both index the same captured list, so keys stay in step with cells.
    // GifGridItem returns a function that is then invoked with the item scope and index, with
    // "chat" passed as a fixed argument.
    gridScope.items(gifs.size, key = { gifKey(gifs[it]) }) { GifGridItem(gifs, coroutineScope, api, query, onSelect, controller, viewModel, loadingState, "chat")(this, it) }
}

private fun readSearchText(state: MutableState<String>) = state.value

private fun writeSearchText(state: MutableState<String>, text: String) { state.value = text }

private fun readCategories(state: MutableState<List<GifCategoryDto>>) = state.value

private fun writeCategories(state: MutableState<List<GifCategoryDto>>, categories: List<GifCategoryDto>) { state.value = categories }

private fun readGifs(state: MutableState<List<GifItem>>) = state.value

private fun writeGifs(state: MutableState<List<GifItem>>, gifs: List<GifItem>) { state.value = gifs }

private fun readPage(state: MutableState<Int>) = state.value

private fun writePage(state: MutableState<Int>, page: Int) { state.value = page }

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, loading: Boolean) { state.value = loading }

private fun isSearching(state: MutableState<Boolean>) = state.value

private fun writeSearching(state: MutableState<Boolean>, searching: Boolean) { state.value = searching }

internal fun addStickerItems(stickers: List<StickerDto>, onSelect: (String) -> Unit, viewModel: AppViewModel, gridScope: LazyGridScope) {
    // Same pattern as the GIF grid, with each sticker's token as the stable key.
    gridScope.items(stickers.size, key = { stickerKey(stickers[it]) }) { StickerItemContent(stickers, onSelect, viewModel).renderSticker(this, it) }
}

private fun stickerKey(sticker: StickerDto): Any = sticker.token

private fun readSelectedCategory(state: MutableState<String>) = state.value

private fun writeSelectedCategory(state: MutableState<String>, category: String) { state.value = category }

internal fun addNumberGrid(onSelect: (String) -> Unit, gridScope: LazyGridScope) {
    // The values run from 1 to 200, so index 0 is keyed 1. Every key is unique, which the lazy
    // grid requires.
    val numbers = List(200) { index -> index + 1 }
    gridScope.items(numbers.size, key = { indexKey(numbers[it]) }) { StickerIndexItemContent(numbers, onSelect).RenderItem(this, it) }
}

private fun readHasMore(state: MutableState<Boolean>) = state.value

private fun writeHasMore(state: MutableState<Boolean>, hasMore: Boolean) { state.value = hasMore }

/**
 * Takes a read-only State, so callers can pass derived state that this code cannot write.
 */
private fun readLoaded(state: State<Boolean>) = state.value
