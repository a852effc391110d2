/*
 * Fetches blocked users through the PickleApi and writes them into a Compose state the settings UI
 * observes.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.UserSuggestion
import kotlinx.coroutines.CoroutineScope

class LoadBlockedUsersAction(
    private val userAccountDevices: PickleApi,
    private val pageResetKey: MutableState<List<UserSuggestion>>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val result = userAccountDevices.runCatching { blockedUsers().requireData() }
        // Any failure, including one from requireData, empties the list instead of keeping earlier
        // entries.
        pageResetKey.value = result.getOrElse { emptyList() }
    }
}
