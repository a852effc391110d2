/*
 * Wraps an AlertOverlayController as a plain function that forwards each realtime stream event to
 * its onRealtimeEvent.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent

private class OnEventReference(
    private val receiver: AlertOverlayController,
) : (LiveStreamRealtimeEvent) -> Unit {
    override fun invoke(event: LiveStreamRealtimeEvent) {
        receiver.onRealtimeEvent(event)
    }
}
