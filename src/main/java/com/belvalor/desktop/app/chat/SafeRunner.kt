package com.belvalor.desktop.app.chat

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SafeRunner(
    private val block: suspend () -> Unit,
    private val onFailure: () -> Unit,
    private val viewModel: MessagesViewModel,
) {
    suspend fun runTyped(scope: CoroutineScope) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Catches every other Throwable, so onFailure runs before the message
            // is shown and nothing is rethrown.
            onFailure()
            viewModel.controller.showToast(
                e.userFacingMessage(viewModel.session.language),
            )
        }
    }
}
