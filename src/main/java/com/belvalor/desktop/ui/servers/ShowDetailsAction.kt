package com.belvalor.desktop.ui.servers

import com.belvalor.desktop.app.servers.ContentKind
import com.belvalor.desktop.app.servers.ServersViewModel

/** Passes [screen] to the view model. */
internal class ShowDetailsAction(private val viewModel: ServersViewModel, private val screen: ContentKind) : () -> Unit {
    /**
     * Returns whatever setScreen returns, so the action's result type follows it; it takes no
     * arguments and always passes the same screen.
     */
    override operator fun invoke() = viewModel.setScreen(screen)
}
