/*
 * Renders one filter chip per ContentKind in a lazy list: the chip at an index gets a localized
 * label and is selected when it matches the view model's current screen. Its click handler is a
 * remembered ShowDetailsAction.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.servers.ContentKind
import com.belvalor.desktop.app.servers.ServersViewModel

class SectionListItem(
    private val items: List<ContentKind>,
    private val app: AppViewModel,
    private val viewModel: ServersViewModel
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val label = when (item) {
            ContentKind.Servers -> app.pickByLanguage("Сервера", "Servers", "Server")
            ContentKind.Maps -> app.pickByLanguage("Карты", "Maps", "Karten")
            ContentKind.Addons -> app.pickByLanguage("Аддоны", "Add-ons", "Add-ons")
            ContentKind.Packs -> app.pickByLanguage("Ресурс-паки", "Resource packs", "Ressourcenpakete")
            // Realms uses the same label in every language, so pickByLanguage is not called.
            ContentKind.Realms -> "Realms"
        }
        // remember keeps the same click action until viewModel or item changes.
        FilterChip(
            text = label,
            selected = viewModel.screen == item,
            onClick = remember(viewModel, item) { ShowDetailsAction(viewModel, item) }
        )
    }
}
