/*
 * Loads the account's security events from the PickleApi into a Compose state read by the settings
 * screen.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.SecurityEvent
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.CoroutineScope

class LoadSecurityLogAction(
    private val userAccountDevices: PickleApi,
    private val pageResetKey: MutableState<List<SecurityEvent>>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Only a success writes the events list; a failure leaves the previous list in place.
        userAccountDevices.runCatching { accountSecurityLog().requireData().events }.onSuccess { pageResetKey.value = it }
    }
}
