/*
 * Wraps one CallEvent in a suspendable task whose run passes it straight to
 * CallManager.handleEvent.
 */
package com.belvalor.desktop.app.call

import com.belvalor.shared.data.network.CallEvent
import kotlinx.coroutines.CoroutineScope

internal class CallEventTask(
  private val controller: CallManager,
  private val event: CallEvent,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    controller.handleEvent(event)
  }
}
