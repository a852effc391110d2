/*
 * Loads the account's devices from the PickleApi into a Compose state read by the settings screen.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.AccountDevice
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope

class LoadDevicesAction(
    private val userAccountDevices: PickleApi,
    private val pageResetKey: MutableState<List<AccountDevice>>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // On failure nothing is written, so the state keeps whatever list it held before.
        userAccountDevices.runCatching { accountDevices().requireData().devices }.onSuccess { pageResetKey.value = it }
    }
}
