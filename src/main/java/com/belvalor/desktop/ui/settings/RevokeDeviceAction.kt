/*
 * Revokes one account device via the PickleApi; success bumps an integer state, failure shows a
 * toast.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableIntState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AccountDevice
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

class RevokeDeviceAction(
    private val userAccountDevices: PickleApi,
    private val device: AccountDevice,
    private val pageResetKey: MutableIntState,
    private val controller: AppController,
    private val vm: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // pageResetKey is incremented only after requireSuccess passes, e.g. 3 becomes 4; any
        // exception, including one from requireSuccess, skips the increment and becomes a message
        // in vm.language.
        userAccountDevices.runCatching { revokeAccountDevice(device.id).requireSuccess() }.onSuccess { pageResetKey.intValue += 1 }.onFailure { controller.showToast(it.userFacingMessage(vm.language)) }
    }
}
