package com.belvalor.desktop.app

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class RunAndReportPostError(
    private val block: suspend () -> Unit,
    private val onFailure: () -> Unit,
    private val viewModel: ProfileViewModel,
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            block()
        } catch (throwable: Throwable) {
            onFailure()
            // The error goes to the view model's container, in the language of its current state.
            viewModel.container.setError(
                throwable.userFacingMessage(
                    viewModel.container.state.language(),
                ),
            )
        }
    }
}
