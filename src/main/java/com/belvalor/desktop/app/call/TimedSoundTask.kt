/*
 * Suspendable task that ends the call with the given id, passing reason to
 * CallManager.terminateCall.
 */
package com.belvalor.desktop.app.call

import kotlinx.coroutines.CoroutineScope

internal class TimedSoundTask(
  private val controller: CallManager,
  private val id: Long,
  private val reason: String,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    controller.terminateCall(id, reason)
  }
}
