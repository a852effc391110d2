/*
 * Asks the PickleApi to sign out the account's other devices, toasts the count, and bumps an
 * integer state for dependent reloads; failures show a localized toast instead.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableIntState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

class SignOutOthersAction(
    private val userAccountDevices: PickleApi,
    private val controller: AppController,
    private val vm: AppViewModel,
    private val pageResetKey: MutableIntState,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        userAccountDevices.runCatching { signOutOtherDevices().requireData() }.onSuccess {
            // pickByLanguage picks among Russian, English and German texts, each carrying the
            // response's signedOut count.
            controller.showToast(vm.pickByLanguage("Устройств отключено: ${it.signedOut}", "Devices signed out: ${it.signedOut}", "Abgemeldete Geräte: ${it.signedOut}"))
            // Bumped only on success, after the toast, e.g. 2 becomes 3.
            pageResetKey.intValue += 1
        }.onFailure { controller.showToast(it.userFacingMessage(vm.language)) }
    }
}
