/*
 * Two form handlers drive two-factor setup, and both follow the same pattern. Each rejects the
 * call while busy is set, then sets busy and clears the error, and calls TwoFactorApi inside a
 * coroutine launched in the given scope. Results come back only through the passed-in state
 * holders or onBackupCodes.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorSetupResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts two-factor setup. With approval-only checked (and no app being added) it enables
// approval-only mode directly and hands back the backup codes; otherwise it requests the
// authenticator setup data and clears the entered password.
internal fun submitSetup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    addingApp: Boolean,
    api: TwoFactorApi,
    onBackupCodes: (List<String>) -> Unit,
    approvalOnly: MutableState<Boolean>,
    password: MutableState<String>,
    viewModel: AppViewModel,
    setupResponse: MutableState<TwoFactorSetupResponse?>,
) {
    // Busy is set here, before launch, so a second submit that arrives before the coroutine runs
    // is already rejected.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        // When addingApp is true, the setup branch runs even with approval-only checked.
        if (approvalOnly.value && !addingApp) {
            when (val call = api.enableApprovalOnly(password.value)) {
                is TwoFactorCall.Ok -> {
                    onBackupCodes(call.value)
                    busy.value = false
                }

                is TwoFactorCall.Failed -> {
                    error.value = failureText(viewModel, call)
                    busy.value = false
                }
            }
        } else {
            when (val call = api.startSetup(password.value)) {
                is TwoFactorCall.Ok -> {
                    setupResponse.value = call.value
                    // The password is cleared only on success, so after a failure it stays entered
                    // for a retry.
                    password.value = ""
                }

                is TwoFactorCall.Failed -> error.value = failureText(viewModel, call)
            }
            // This runs after either outcome, so busy never stays stuck after a failed call.
            busy.value = false
        }
    }
}

// Confirms setup with a six-digit authenticator code; on failure the code is cleared.
internal fun submitEnable(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    totpCode: MutableState<String>,
    error: MutableState<String?>,
    api: TwoFactorApi,
    onBackupCodes: (List<String>) -> Unit,
    viewModel: AppViewModel,
) {
    // Only the length is checked, not whether the characters are digits. Five or seven characters
    // return silently, without setting busy or an error.
    if (busy.value || totpCode.value.length != 6) return
    busy.value = true
    error.value = null
    scope.launch {
        when (val call = api.enable(totpCode.value)) {
            is TwoFactorCall.Ok -> onBackupCodes(call.value)
            is TwoFactorCall.Failed -> {
                error.value = failureText(viewModel, call)
                totpCode.value = ""
            }
        }
        // On success, onBackupCodes has already run by the time busy is cleared.
        busy.value = false
    }
}
