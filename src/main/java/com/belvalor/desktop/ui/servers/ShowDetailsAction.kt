package com.belvalor.desktop.ui.servers

import com.belvalor.desktop.app.servers.ContentKind
import com.belvalor.desktop.app.servers.ServersViewModel

/** Passes [screen] to the view model. */
internal class ShowDetailsAction(private val viewModel: ServersViewModel, private val screen: ContentKind) : () -> Unit {
    /**
     * Takes no arguments and always sets the same screen.
     */
    override operator fun invoke() { viewModel.screen = screen }
}
