/*
 * Builds the text blocks for the two-factor settings and supplies helpers for their Compose state
 * and failure results. Each visible string goes to viewModel.pickByLanguage as a Russian, English
 * and German triple, in that order, and the view model chooses one of the three. The two
 * composable sections stack a semibold pale-mint heading over a body-medium description, inside a
 * top-aligned, start-aligned Column. The read/write pairs only get or set the value of the
 * MutableState they are handed, so the caller owns that state. errorMessage turns a
 * TwoFactorCall.Failed into text for the user.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorSetupResponse

/**
 * Holds no state of its own, and every member is private, so only code inside this object calls
 * them.
 */
object TwoFactorSettings {
    /**
     * Describes the authenticator-app method; the description says it works without other devices.
     */
    @Composable
    private fun authenticatorCodeSection(viewModel: AppViewModel) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(
                viewModel.pickByLanguage(
                    "Код из приложения-аутентификатора",
                    "Code from an authenticator app",
                    "Code aus einer Authenticator-App",
                ),
                style = AppTypography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                color = AppColors.paleMint,
            )
            AppText(
                viewModel.pickByLanguage(
                    "Google Authenticator, Microsoft Authenticator, Aegis. Работает без других устройств.",
                    "Google Authenticator, Microsoft Authenticator, Aegis. Works without other devices.",
                    "Google Authenticator, Microsoft Authenticator, Aegis. Funktioniert ohne andere Geräte.",
                ),
                style = AppTypography.bodyMedium,
            )
        }
    }

    /**
     * Describes approving a new sign-in from a device that is already signed in, with no app
     * needed. It uses the same heading and body styling as the authenticator section.
     */
    @Composable
    private fun confirmOtherDeviceSection(viewModel: AppViewModel) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(
                viewModel.pickByLanguage(
                    "Подтверждение с другого устройства",
                    "Confirm from another device",
                    "Bestätigung auf einem anderen Gerät",
                ),
                style = AppTypography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                color = AppColors.paleMint,
            )
            AppText(
                viewModel.pickByLanguage(
                    "Новый вход ждёт «Подтвердить» на телефоне или компьютере, где ты уже вошёл. Без приложения.",
                    "A new sign-in waits for “Confirm” on a phone or computer where you are signed in. No app.",
                    "Eine neue Anmeldung wartet auf „Bestätigen“ an einem angemeldeten Handy oder Computer. Ohne App.",
                ),
                style = AppTypography.bodyMedium,
            )
        }
    }

    /**
     * Each pair below reads or writes state.value directly. Writing to a MutableState lets Compose
     * recompose whatever read it.
     */
    private fun readStringState(state: MutableState<String>): String = state.value

    private fun writeStringState(state: MutableState<String>, s: String) {
        state.value = s
    }

    /**
     * Null is an accepted value here and is stored and returned unchanged.
     */
    private fun readResponseState(state: MutableState<TwoFactorSetupResponse?>): TwoFactorSetupResponse? = state.value

    private fun writeResponseState(state: MutableState<TwoFactorSetupResponse?>, response: TwoFactorSetupResponse?) {
        state.value = response
    }

    private fun readStringValue(state: MutableState<String?>): String? = state.value

    private fun writeStringValue(state: MutableState<String?>, s: String?) {
        state.value = s
    }

    /**
     * readOtherFlagState and writeOtherFlagState below behave the same way, on whichever Boolean
     * state the caller passes.
     */
    private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

    private fun writeFlagState(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

    /**
     * Same as readStringValue and writeStringValue: a nullable string that is passed through
     * unchanged.
     */
    private fun readMessageState(state: MutableState<String?>): String? = state.value

    private fun writeMessageState(state: MutableState<String?>, s: String?) {
        state.value = s
    }

    private fun readOtherFlagState(state: MutableState<Boolean>): Boolean = state.value

    private fun writeOtherFlagState(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

    // Known error codes get a localized text; otherwise the server message, or a generic one if blank.
    private fun errorMessage(viewModel: AppViewModel, failed: TwoFactorCall.Failed): String = when (failed.code) {
        "wrong_password" -> viewModel.pickByLanguage("Неверный пароль", "Wrong password", "Falsches Passwort")
        "invalid_code" -> viewModel.pickByLanguage(
            "Неверный код. Проверь время на телефоне",
            "Wrong code. Check the phone's clock",
            "Falscher Code. Prüfe die Uhrzeit am Handy",
        )
        "network" -> viewModel.pickByLanguage("Нет связи с сервером", "No connection to the server", "Keine Verbindung zum Server")
        else -> failed.message.ifBlank {
            // Reached for any code not matched above. A message of "  " counts as blank and gives
            // the generic text, while a message such as "Timeout" is shown exactly as the server
            // sent it.
            viewModel.pickByLanguage("Что-то пошло не так", "Something went wrong", "Etwas ist schiefgelaufen")
        }
    }
}
