/*
 * Loads twin accounts for a query into a Compose state, or shows a toast in the picked language
 * when the fetch throws.
 */
package com.belvalor.desktop.ui.moderation

import androidx.compose.runtime.MutableState

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.moderation.ModerationViewModel
import com.belvalor.shared.domain.model.TwinAccount

internal class LoadAccountsCoroutine(
    private val repository: ModerationViewModel,
    private val query: String,
    private val accountsState: MutableState<List<TwinAccount>>,
    private val appController: AppController,
    private val appViewModel: AppViewModel,
) {
    suspend fun runSuspend() {
        // Any failure leaves the state holding its previous list, so only the toast reports the
        // error.
        kotlin.runCatching { repository.fetchTwinAccounts(query) }
            .onSuccess { result -> accountsState.value = result }
            .onFailure { appController.showToast(appViewModel.pickByLanguage("Не удалось загрузить", "Could not load", "Laden fehlgeschlagen")) }
    }
}
