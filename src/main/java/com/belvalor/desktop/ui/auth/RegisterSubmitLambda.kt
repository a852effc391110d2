package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.InputValidator
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Submits the registration form and routes each outcome back into the UI state; every path ends by
 * clearing visibleState, whatever the result.
 */
private class RegisterSubmitLambda(
    val app: AppViewModel,
    val nameInput: MutableState<String>,
    val emailInput: MutableState<String>,
    val displayNameInput: MutableState<String>,
    val handleInput: MutableState<String>,
    val birthInput: MutableState<String>,
    val regionInput: MutableState<String>,
    val tokenInput: MutableState<String>,
    val onStep: (RegistrationStep) -> Unit,
    val profileState: MutableState<UserProfile>,
    val errorState: MutableState<String>,
    val loadingState: MutableState<Boolean>,
    val messageState: MutableState<String>,
    val stepState: MutableState<NameAvailability>,
    val passwordErrorState: MutableState<Boolean>,
    val deviceLimitState: MutableState<Boolean>,
    val visibleState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val name = nameInput.value.trim()
            // Email is trimmed and lowercased before sending, so the same address typed with
            // different case or spacing gives one request value.
            val email = emailInput.value.trim().lowercase()
            // The handle is sent with a leading "@", so "anna" goes out as "@anna"; avatar and
            // cover start from fixed default ids.
            val request = RegisterRequest(
                name = name,
                email = email,
                displayName = displayNameInput.value,
                username = "@" + handleInput.value,
                avatarId = "avatar_default_1",
                coverId = "cover_default_1",
                birthDate = InputValidator.toIsoDate(birthInput.value),
                region = regionInput.value,
                language = app.language.code,
                termsAccepted = true,
                emailToken = tokenInput.value.trim()
            )
            app.authRepository.register(request)
        }.onSuccess { login ->
            if (login is LoginResult.Success) {
                profileState.value = login.profile
                onStep(RegistrationStep.Style)
            } else {
                // A result other than Success still lands in onSuccess, so it is reported as a
                // generic failure rather than thrown.
                errorState.value = app.pickByLanguage(
                    "Не удалось создать аккаунт",
                    "Could not create the account",
                    "Das Konto konnte nicht erstellt werden"
                )
            }
        }.onFailure { error ->
            val code = (error as? ApiException)?.code
            // Known server codes send the user back to the step that owns the bad field; any other
            // failure falls back to a localized generic message.
            when (code) {
                "email_taken" -> {
                    // Only this branch resets loadingState here; the other branches leave it
                    // untouched.
                    loadingState.value = false
                    messageState.value = app.pickByLanguage(
                        "На эту почту уже создан аккаунт. Войди в него.",
                        "An account already exists for this email. Sign in to it.",
                        "Für diese E-Mail existiert bereits ein Konto. Melde dich damit an."
                    )
                    onStep(RegistrationStep.Email)
                }
                "username_taken" -> {
                    stepState.value = NameAvailability.Taken
                    onStep(RegistrationStep.Names)
                }
                "device_account_limit" -> deviceLimitState.value = true
                "invalid_birth_date" -> {
                    // An invalid birth date returns to the Password step and raises
                    // passwordErrorState there, so the date is flagged on that step.
                    onStep(RegistrationStep.Password)
                    passwordErrorState.value = true
                }
                else -> errorState.value = error.userFacingMessage(app.language)
            }
        }
        visibleState.value = false
    }
}
