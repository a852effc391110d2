/*
 * Shows a GIF picker: a search field, a row of category chips while the field is blank, and a
 * two-column grid of results. A blank query loads trending GIFs and any other query runs a search
 * after a short debounce; either way the list restarts from page 1. Scrolling near the end of the
 * grid appends the next page, merged by slug. All loads share the `searching` flag, so a
 * first-page load and a next-page load do not both start while one is already in progress.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.GifCategoryDto
import com.belvalor.shared.data.network.GifItem
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Page size sent with every trending and search request, both for page 1 and for each appended
 * page.
 */
private const val GIF_PAGE_SIZE: Int = 30

@Composable
internal fun GifGrid(controller: AppController, purpose: String, onSelect: (Attachment.Gif) -> Unit) {
    val appViewModel = controller.container
    val api = appViewModel.apiClient.api
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Stays empty if the category request fails, which hides the chip row.
    var categories by remember { mutableStateOf<List<GifCategoryDto>>(emptyList()) }
    var gifs by remember { mutableStateOf<List<GifItem>>(emptyList()) }
    // Number of the last page merged into `gifs`; the next fetch asks for `page + 1`.
    var page by remember { mutableStateOf(1) }
    // hasNext is the server hint that further pages exist. We gate fetching on it
    // so the grid doesn't hammer the API after the last page.
    var hasNext by remember { mutableStateOf(false) }
    // Starts true so the "Nothing found" text does not show before the first load finishes; it
    // also blocks pagination while any load runs.
    var searching by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf<String?>(null) }
    // Kept as a state object rather than a delegate so the same instance can be handed to every
    // grid item.
    val sending = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()

    // Load category list once for showing CategoryCard row when user is not searching.
    LaunchedEffect(Unit) {
        // Only categories with a non-blank name and query are kept, since the query is both the
        // chip key and the text put into the search field.
        runCatching { api.gifCategories(appViewModel.language.code).requireData() }
            .onSuccess { cats -> categories = cats.filter { !it.name.isBlank() && !it.query.isBlank() } }
    }

    // Every search change restarts from page 1.
    LaunchedEffect(query) {
        // Debounce search to avoid hammering the API on every keystroke.
        if (query.isNotBlank()) delay(350)
        searching = true
        runCatching {
            val lang = appViewModel.language.code
            if (query.isBlank()) api.gifTrending(1, GIF_PAGE_SIZE, lang).requireData()
            else api.gifSearch(query.trim(), 1, GIF_PAGE_SIZE, lang).requireData()
        }.onSuccess { response ->
            gifs = response.items
            page = 1
            hasNext = response.hasNext
            status = null
        }.onFailure { ex -> status = ex.userFacingMessage(appViewModel.language) }
        searching = false
    }

    // `derivedStateOf` makes the effect below react only when the boolean flips, not on every
    // scroll frame.
    val nearEnd by remember { derivedStateOf { isNearEnd(gridState) } }
    // Load the next page once the grid is scrolled close to its end.
    LaunchedEffect(nearEnd, hasNext) {
        // The effect reruns only when `nearEnd` or `hasNext` change. The `gifs.isNotEmpty()` check
        // keeps it from paging before page 1 arrives, and `searching` keeps it from overlapping a
        // query load.
        if (nearEnd && hasNext && !searching && gifs.isNotEmpty()) {
            searching = true
            runCatching {
                if (query.isBlank()) api.gifTrending(page + 1, GIF_PAGE_SIZE, appViewModel.language.code).requireData()
                else api.gifSearch(query.trim(), page + 1, GIF_PAGE_SIZE, appViewModel.language.code).requireData()
            }.onSuccess { response ->
                gifs = (gifs + response.items).distinctBy { it.slug }
                page = page + 1
                hasNext = response.hasNext
            }
            searching = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AppTextField(query, { query = it }, placeholder = appViewModel.pickByLanguage("Поиск GIF", "Search GIFs", "GIFs suchen"), modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp))
        // Category filter chips when user is not searching
        if (query.isBlank() && categories.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(categories, key = { it.query }) { cat ->
                    FilterChip(cat.name, false) { query = cat.query }
                }
            }
        }
        status?.let { AppText(it, style = AppTypography.bodyMedium, color = AppColors.lightRed, modifier = Modifier.padding(10.dp)) }
        // Shown only when idle with no error, so an empty list during loading or after a failure
        // shows no message.
        if (gifs.isEmpty() && !searching && status == null) {
            AppText(appViewModel.pickByLanguage("Ничего не найдено", "Nothing found", "Nichts gefunden"), style = AppTypography.bodyMedium, modifier = Modifier.padding(10.dp))
        }
        // `weight(1f)` gives the grid whatever height remains below the field, the chips and the
        // messages.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // `GifGridItem` returns item content, which is applied here to the grid item scope and
            // the index.
            items(gifs.size, key = { gifs[it].slug }) { GifGridItem(gifs, scope, api, query, onSelect, controller, appViewModel, sending, purpose)(this, it) }
        }
    }
}

@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    // Full-width button in the brand sky colour with pale mint small text.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AppColors.brandSky)) {
        AppText(label, style = AppTypography.bodySmall, color = AppColors.paleMint)
    }
}
