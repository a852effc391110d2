/*
 * Submits a trimmed verification code, turns on the biometric flag when it succeeds, and otherwise
 * shows a localized error.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage

internal suspend fun runSubmit(
    verify: suspend (String) -> Unit,
    code: MutableState<String>,
    biometricEnabled: MutableState<Boolean>,
    app: AppViewModel,
    error: MutableState<String>,
    verifying: MutableState<Boolean>
) {
    runCatching { verify(code.value.trim()) }
        .onSuccess { biometricEnabled.value = true }
        .onFailure { error.value = it.userFacingMessage(app.language) }
    // Cleared after both success and failure, so the submit state always ends.
    verifying.value = false
}
