/*
 * Fetches the account overview and stores it in a Compose state. A failed call is caught and
 * leaves the state's previous value in place.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.AccountOverview
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope

internal class AccountOverviewLoader(
    private val api: PickleApi,
    private val state: MutableState<AccountOverview?>,
) {
    suspend fun launch(scope: CoroutineScope) {
        // If requireData throws, runCatching catches it too, so that case also leaves the state
        // unchanged.
        runCatching { api.accountOverview().requireData() }
            .onSuccess { state.value = it }
    }
}
