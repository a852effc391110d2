package com.belvalor.desktop.app.chat

import com.belvalor.desktop.net.LiveEvent
import kotlinx.coroutines.flow.FlowCollector

internal class LiveEventCollector(
    private val viewModel: MessagesViewModel,
) : FlowCollector<LiveEvent> {
    /**
     * Every collected event is passed straight to the view model in arrival order.
     */
    override suspend fun emit(value: LiveEvent) {
        handleEvent(value)
    }

    suspend fun handleEvent(event: LiveEvent) {
        viewModel.handle(event)
    }
}
