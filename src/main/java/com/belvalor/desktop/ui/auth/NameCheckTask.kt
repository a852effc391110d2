package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Verifies the entered code; on success moves on to the names step. */
internal class NameCheckTask(
    private val app: AppViewModel,
    private val email: String,
    private val codeState: MutableState<String>,
    private val onResult: (RegistrationStep) -> Unit,
    private val loading: MutableState<Boolean>,
    private val submitted: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from verification is caught here and only sets submitted, so callers never
        // see it.
        runCatching { app.authRepository.verifyEmailCode(email, codeState.value) }
            .onSuccess {
                // On success loading is cleared before moving to the names step.
                loading.value = false
                onResult(RegistrationStep.Names)
            }
            .onFailure { submitted.value = true }
        // Runs after both outcomes, so the dialog hides whether verification passed or failed.
        visible.value = false
    }
}
