/*
 * Feeds a flow of network events into the messages view model, one event at a time, in arrival
 * order.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.desktop.net.NetEvent
import kotlinx.coroutines.flow.FlowCollector

internal class LiveEventCollector(
    private val viewModel: MessagesViewModel,
) : FlowCollector<NetEvent> {
    override suspend fun emit(value: NetEvent) {
        handleEvent(value)
    }

    /**
     * Can also be called directly, with the same effect as emit.
     */
    suspend fun handleEvent(event: NetEvent) {
        viewModel.handle(event)
    }
}
