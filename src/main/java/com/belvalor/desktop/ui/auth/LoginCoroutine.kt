/*
 * Runs one login attempt with the entered form values and writes the outcome into the screen's
 * state holders, then clears the loading flag.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.TwoFactorChallenge
import java.time.Instant

/**
 * Each MutableState is owned by the calling screen; this function only writes to challenge,
 * cooldownMillis, lockedSeconds, error and loading.
 */
internal suspend fun runLogin(
    app: AppViewModel,
    email: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    challenge: MutableState<TwoFactorChallenge?>,
    cooldownMillis: MutableState<Long>,
    lockedSeconds: MutableState<Long>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Any exception thrown by login goes to onFailure instead of escaping, so the loading reset
    // below still runs.
    runCatching {
        app.authRepository.login(
            input = email.value,
            password = password.value,
            stayLoggedIn = rememberMe.value
        )
    }.onSuccess { result ->
        when (result) {
            is LoginResult.Success -> app.checkFrozen(result.profile)
            is LoginResult.TwoFactorRequired -> challenge.value = result.challenge
            is LoginResult.Banned -> app.showBanned(result)
            is LoginResult.Locked -> {
                // lockedUntil is an ISO timestamp converted to epoch milliseconds; lockedSeconds
                // receives the seconds remaining until then.
                cooldownMillis.value = result.lockedUntil.parseIsoMillis()
                // Integer division truncates, so 90.5 s left gives 90; a past or unparsable time
                // (0 millis) makes the difference negative and yields 0.
                lockedSeconds.value = ((cooldownMillis.value - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
            }
            is LoginResult.InvalidCredentials -> error.value = if (result.attempts > 0) {
                // The attempt count is shown only when the result reports a positive number of
                // attempts.
                app.pickByLanguage(
                    "Неверная почта или пароль. Попытка ${result.attempts} из ${result.maxAttempts}",
                    "Wrong email or password. Attempt ${result.attempts} of ${result.maxAttempts}",
                    "Falsche E-Mail oder falsches Passwort. Versuch ${result.attempts} von ${result.maxAttempts}"
                )
            } else {
                app.pickByLanguage(
                    "Неверная почта или пароль",
                    "Wrong email or password",
                    "Falsche E-Mail oder falsches Passwort"
                )
            }
        }
    }.onFailure {
        // Failures become a localized message for the current app language.
        error.value = it.userFacingMessage(app.language)
    }
    // Runs after both success and failure.
    loading.value = false
}

/** Epoch milliseconds of an ISO-8601 instant; 0 when it doesn't parse. */
internal fun String.parseIsoMillis(): Long = runCatching { Instant.parse(this).toEpochMilli() }.getOrDefault(0L)
