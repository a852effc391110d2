/*
 * Suspendable task that only asks CallManager to synchronize its current call.
 */
package com.belvalor.desktop.app.call

import kotlinx.coroutines.CoroutineScope

internal class SuspendTask(
  private val controller: CallManager,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    controller.syncCurrentCall()
  }
}
