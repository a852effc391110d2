/*
 * Renders the body of a dialog that either turns two-step sign-in off or issues new backup codes,
 * then sends the typed password and app code through a caller-supplied suspend callback. Both text
 * fields and the confirm button reach submitCode through two thin wrappers, so pressing enter in a
 * field and clicking the button do the same thing. The caller owns the four MutableStates
 * (password, app code, error text, in-flight flag) and the coroutine scope the request runs in.
 * The in-flight flag both blocks a second request until the first returns and greys out the
 * confirm button.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField

/**
 * Called from each text field's keyboard submit. It passes its arguments unchanged, in the same
 * order, to submitCode.
 */
private fun startSubmitCode(
    enabled: Boolean,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onSubmit: suspend (String, String) -> String?,
    passwordState: MutableState<String>,
    appCodeState: MutableState<String>,
) {
    submitCode(enabled, scope, submittingState, errorState, onSubmit, passwordState, appCodeState)
}

/**
 * Called from the confirm button. It has the same effect as startSubmitCode.
 */
private fun startConfirmCode(
    enabled: Boolean,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onSubmit: suspend (String, String) -> String?,
    passwordState: MutableState<String>,
    appCodeState: MutableState<String>,
) {
    submitCode(enabled, scope, submittingState, errorState, onSubmit, passwordState, appCodeState)
}

// Sends the entered password and code unless a request is already running;
// whatever the request returns is shown as the error text.
private fun submitCode(
    enabled: Boolean,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onSubmit: suspend (String, String) -> String?,
    passwordState: MutableState<String>,
    appCodeState: MutableState<String>,
) {
    // The confirm button is enabled under this same condition, so the keyboard path follows the
    // rule the button shows. For example, with enabled true and nothing running, a request starts;
    // a second enter press while it runs is ignored.
    if (!submittingState.value && enabled) {
        submittingState.value = true
        // The error is cleared first so an earlier message does not linger while the new request
        // runs.
        errorState.value = null
        scope.launch {
            // The state values are read when the coroutine runs, not when submitCode was called. A
            // null result removes the error line in CodeDialogContent, and any other string is
            // shown in light red.
            errorState.value = onSubmit(passwordState.value, appCodeState.value)
            // The flag is reset only after the result is stored, so the button stays disabled
            // until the error text is in place.
            submittingState.value = false
        }
    }
}

/**
 * Lays out the title, the explanation, the optional fields, the error line and two buttons. The
 * disabling flag switches every label between the turn-off wording and the new-codes wording.
 * showPasswordField and showAppCodeField are checked independently, so either field, both or
 * neither may appear.
 */
@Composable
internal fun ColumnScope.CodeDialogContent(
    disabling: Boolean,
    onCancel: () -> Unit,
    viewModel: AppViewModel,
    enabled: Boolean,
    scope: CoroutineScope,
    showPasswordField: Boolean,
    showAppCodeField: Boolean,
    onSubmit: suspend (String, String) -> String?,
    passwordState: MutableState<String>,
    appCodeState: MutableState<String>,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
) {
    AppText(
        text = if (disabling) {
            // Each pickByLanguage call receives Russian, English and German text, in that order.
            viewModel.pickByLanguage(
                "Отключить двухэтапный вход?",
                "Turn two-step sign-in off?",
                "Zweistufige Anmeldung abschalten?",
            )
        } else {
            viewModel.pickByLanguage(
                "Новые резервные коды",
                "New backup codes",
                "Neue Backup-Codes",
            )
        },
        style = AppTypography.headlineMedium,
    )
    AppText(
        text = if (disabling) {
            viewModel.pickByLanguage(
                "Для входа снова будет достаточно пароля.",
                "The password alone will be enough to sign in again.",
                "Zum Anmelden reicht dann wieder das Passwort.",
            )
        } else {
            viewModel.pickByLanguage(
                "Старые коды перестанут работать.",
                "The old codes stop working.",
                "Die alten Codes funktionieren dann nicht mehr.",
            )
        },
        style = AppTypography.bodyMedium,
    )
    if (showPasswordField) {
        AppTextField(
            value = passwordState.value,
            onValueChange = { value: String -> TwoFactorSettingsKt.onCodeChanged(passwordState, errorState, value) },
            label = viewModel.pickByLanguage("Пароль", "Password", "Passwort"),
            onSubmit = { startSubmitCode(enabled, scope, submittingState, errorState, onSubmit, passwordState, appCodeState) },
            isPassword = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (showAppCodeField) {
        AppTextField(
            value = appCodeState.value,
            onValueChange = { value: String -> TwoFactorSettingsKt.onCodeChanged(appCodeState, errorState, value) },
            label = viewModel.pickByLanguage(
                "Код из приложения или резервный",
                "App code or a backup code",
                "App- oder Backup-Code",
            ),
            onSubmit = { startSubmitCode(enabled, scope, submittingState, errorState, onSubmit, passwordState, appCodeState) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The value is copied to a local so the null check smart-casts it to a non-null String for
    // AppText.
    val error = errorState.value
    if (error != null) {
        AppText(
            text = error,
            style = AppTypography.bodyMedium,
            color = AppColors.lightRed,
        )
    }
    // Both buttons take weight 1f, so they split the row width evenly with 8 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(
            text = viewModel.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            role = DisplayRole.Secondary,
        )
        // The enabled flag mirrors submitCode's guard. The turn-off variant gets the light red
        // color, while the create variant passes null.
        AppButton(
            text = if (disabling) {
                viewModel.pickByLanguage("Отключить", "Turn off", "Ausschalten")
            } else {
                viewModel.pickByLanguage("Создать", "Create", "Erstellen")
            },
            onClick = { startConfirmCode(enabled, scope, submittingState, errorState, onSubmit, passwordState, appCodeState) },
            modifier = Modifier.weight(1f),
            enabled = !submittingState.value && enabled,
            color = if (disabling) AppColors.lightRed else null,
        )
    }
}
