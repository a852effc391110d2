package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.servers.ServerEntry
import com.belvalor.desktop.app.servers.ServersViewModel

/** A server row: passes the entry, whether it is selected, and the handlers into [ServerRow]. */
class ServerRowContent(
    private val items: List<ServerEntry>,
    private val selectedServer: ServerEntry?,
    private val viewModel: ServersViewModel,
    private val appController: AppController,
) {
    @Composable
    fun renderRow(item: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val entry = items[index]
        // Selection compares keys, not entries, so it stays marked when an equal-keyed entry
        // replaces the selected one; a null selection marks nothing.
        ServerRow(entry, entry.key == selectedServer?.key, viewModel, appController)
    }
}
