package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class RunWithFeedback(
  private val message: String,
  private val viewModel: LiveStreamViewModel,
  private val block: suspend () -> Unit,
) {
  suspend fun runSuspend(scope: CoroutineScope) {
    // On success the fixed message is shown as a toast; on failure the error is turned
    // into a message in the current UI language. Neither outcome is rethrown.
    runCatching { block() }
      .onSuccess { viewModel.container.showToast(message) }
      .onFailure { error -> viewModel.container.showToast(error.userFacingMessage(viewModel.strings.container.language)) }
  }
}
