/*
 * Runs a suspend block and lets cancellation pass through. Any other throwable triggers onFailure
 * and then a toast on the view model's container.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class RunAndReportPostError(
    private val block: suspend () -> Unit,
    private val onFailure: () -> Unit,
    private val viewModel: ProfileViewModel,
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            onFailure()
            // The error goes to the view model's controller as a toast, in the app's language.
            viewModel.container.showToast(
                throwable.userFacingMessage(
                    viewModel.container.container.language,
                ),
            )
        }
    }
}
