/*
 * Wraps one live-stream realtime event in a suspendable task that forwards it unchanged to
 * LiveStreamViewModel.handleRealtimeEvent.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.domain.model.LiveStreamRealtimeEvent
import kotlinx.coroutines.CoroutineScope

internal class RealtimeEventTask(
  private val viewModel: LiveStreamViewModel,
  private val event: LiveStreamRealtimeEvent,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    viewModel.handleRealtimeEvent(event)
  }
}
