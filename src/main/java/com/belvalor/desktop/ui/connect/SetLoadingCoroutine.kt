/*
 * Suspend function that ignores the given scope and calls refresh(true) on the view model it
 * holds.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.MessagesViewModel
import kotlinx.coroutines.CoroutineScope

private class SetLoadingCoroutine(
    private val viewModel: MessagesViewModel,
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        viewModel.refresh(true)
    }
}
