/*
 * Requests an e-mail code through the auth repository, passing codeState's current value and the
 * language code. Success stamps the send time and advances to the Code step only when goToCode is
 * true; failure stores a localized message in errorMessage.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.apiErrorMessage
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

/** Sends a code by e-mail; on success records the send time and optionally moves on to the code step. */
internal class SendCodeTask(
    private val app: AppViewModel,
    private val codeState: MutableState<String>,
    private val goToCode: Boolean,
    private val onResult: (RegistrationStep) -> Unit,
    private val startTime: MutableLongState,
    private val errorMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            app.authRepository
                .sendEmailCode(codeState.value, app.language.code)
        }
            .onSuccess {
                startTime.longValue = System.currentTimeMillis()
                if (goToCode) onResult(RegistrationStep.Code)
            }
            .onFailure {
                // An ApiException's code goes to apiErrorMessage; other errors pass null there,
                // and a null result falls back to the throwable's userFacingMessage.
                errorMessage.value = apiErrorMessage((it as? ApiException)?.code, app.language)
                    ?: it.userFacingMessage(app.language)
            }
        // Reached after either branch, so loading is cleared on success and failure alike.
        loading.value = false
    }
}
