/*
 * Runs the password change as one guarded sequence of a verify request and then a change request.
 * Success shows a toast in the selected language and calls onSuccess, while failure writes a
 * user-facing message in the view model's language into errorMessage. busy is reset after either
 * outcome.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ChangePasswordRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.VerifyPasswordRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Verifies the current password, then changes it using the returned step-up token.
 */
internal class PasswordChangeCoroutine(
    val api: PickleApi,
    val currentPassword: MutableState<String>,
    val newPassword: MutableState<String>,
    val appController: AppController,
    val appViewModel: AppViewModel,
    val onSuccess: () -> Unit,
    val errorMessage: MutableState<String>,
    val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching turns an exception from either request, or from requireData or
        // requireSuccess, into a failed Result, so a failed verification skips the change call.
        val result = runCatching {
            val verified = api.verifyAccountPassword(
                VerifyPasswordRequest(currentPassword.value, "password"),
            )
            val token = verified.requireData().token
            api.changeAccountPassword(
                ChangePasswordRequest(token, newPassword.value),
            ).requireSuccess()
        }
        if (result.isSuccess) {
            appController.showToast(appViewModel.pickByLanguage("Пароль изменён", "Password changed", "Passwort geändert"))
            onSuccess()
        }
        result.onFailure {
            errorMessage.value = it.userFacingMessage(appViewModel.language)
        }
        // Placed after both branches so busy goes back to false whether the change succeeded or
        // failed.
        busy.value = false
    }
}
