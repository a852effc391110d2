/*
 * Draws the search overlay: a centred list of limited width over a dimmed screen, with the query
 * field, a close button, a loading bar while a search runs, past queries while the field is blank,
 * and sections for people, hashtags, streams and worlds. All state lives in controller.search. The
 * overlay only reads that state and forwards clicks, and every result click closes the overlay
 * before asking the search view model to navigate. Each label comes from pickByLanguage with three
 * variants.
 */
package com.belvalor.desktop.app.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.theme.AppColors

/** The search overlay over the current screen, while [AppController.isSearchOpen]. */
@Composable
fun SearchOverlay(controller: AppController) {
    // Returning here takes the whole overlay out of composition, and that is what fires the
    // dispose effect below.
    if (!controller.isSearchOpen) return
    val vm = controller.search
    val app = controller.container
    // However the overlay closes, its cached results go with it, so the next search asks again.
    DisposableEffect(vm) { onDispose { vm.clearResults() } }
    // Closing only clears the flag; the overlay disappears at the next recomposition.
    val close = { controller.isSearchOpen = false }
    Box(Modifier.fillMaxSize().background(AppColors.whiteOverlay8), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(24.dp).paneBackground().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                // Each edit goes straight to search, so the results follow the typed text.
                AppTextField(
                    vm.query,
                    vm::search,
                    placeholder = app.pickByLanguage("Поиск", "Search", "Suche"),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item { AppTextButton(app.pickByLanguage("Закрыть", "Close", "Schließen"), close) }
            if (vm.active) item { loadingBar() }
            // History shows only while the field is blank, so typing hides it.
            if (vm.query.isBlank() && vm.history.isNotEmpty()) {
                item { SectionTitle(app.pickByLanguage("История", "History", "Verlauf")) }
                // A history entry is run through the same search call that the field uses.
                items(vm.history.size) { i -> AppTextButton(vm.history[i], { vm.search(vm.history[i]) }) }
                item { AppTextButton(app.pickByLanguage("Очистить историю", "Clear history", "Verlauf löschen"), vm::clearHistory) }
            }
            // Each section title appears only when its section has entries; the items call after
            // it emits nothing for an empty list.
            if (vm.users.isNotEmpty()) item { SectionTitle(app.pickByLanguage("Люди", "People", "Personen")) }
            items(vm.users.size) { i ->
                val user = vm.users[i]
                AppTextButton("${user.displayName} ${user.username}", { close(); vm.openUser(user.userId) })
            }
            if (vm.hashtags.isNotEmpty()) item { SectionTitle(app.pickByLanguage("Хештеги", "Hashtags", "Hashtags")) }
            items(vm.hashtags.size) { i ->
                val tag = vm.hashtags[i]
                AppTextButton("#${tag.name}", { close(); vm.openHashtag(tag.name) })
            }
            if (vm.streams.isNotEmpty()) item { SectionTitle(app.pickByLanguage("Эфиры", "Streams", "Streams")) }
            items(vm.streams.size) { i ->
                val stream = vm.streams[i]
                AppTextButton("${stream.title} — ${stream.authorDisplayName}", { close(); vm.openStream(stream) })
            }
            if (vm.recentItems.isNotEmpty()) item { SectionTitle(app.pickByLanguage("Миры", "Worlds", "Welten")) }
            items(vm.recentItems.size) { i ->
                val world = vm.recentItems[i]
                AppTextButton("${world.name} (${world.detail})", { close(); vm.selectRecent(world) })
            }
            // The empty message needs at least two characters, no search in flight and no results.
            // A query of "a" shows nothing, while "ab" with no hits shows the message.
            if (vm.query.length >= 2 && !vm.active && !vm.hasResults()) {
                item { AppText(app.pickByLanguage("Ничего не найдено", "Nothing found", "Nichts gefunden")) }
            }
        }
    }
}
