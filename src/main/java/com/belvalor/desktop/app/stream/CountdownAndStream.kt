/*
 * Drives the countdown state of a StreamViewModel, then replaces its stream with freshly fetched
 * data.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class CountdownAndStream(
  private val count: Int,
  private val viewModel: StreamViewModel,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    // Посекундный обратный отсчёт, затем повторная загрузка стрима
    var value = count
    // For count 3 the view shows 3, 2, 1, one second apart; zero or less skips straight to
    // clearing.
    while (value > 0) {
      viewModel.setCountdown(value)
      delay(1000)
      value -= 1
    }
    viewModel.setCountdown(null)

    // A failed fetch is dropped, leaving the old stream in place.
    runCatching { viewModel.api.stream(viewModel.streamId).requireData() }
      .onSuccess { stream -> viewModel.setStream(stream) }
  }
}
