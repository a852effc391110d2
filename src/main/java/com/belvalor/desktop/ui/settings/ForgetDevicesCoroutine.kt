/*
 * Asks the two-factor API to forget trusted devices, then reports back by incrementing a shared
 * counter or by toasting a failure text.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableIntState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import kotlinx.coroutines.CoroutineScope

internal class ForgetDevicesCoroutine(
    val api: TwoFactorApi,
    val appController: AppController,
    val counter: MutableIntState,
    private val appViewModel: AppViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // On Ok nothing else changes except the counter, so anything depending on it must read
        // that value to react.
        when (val call = api.forgetTrustedDevices()) {
            is TwoFactorCall.Ok -> counter.intValue++
            is TwoFactorCall.Failed -> appController.showToast(failureText(appViewModel, call))
        }
    }
}
