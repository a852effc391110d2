/*
 * Renders the body of a dialog that confirms a change to the sign-in methods: a title, a
 * description picked from two method flags, an optional password field, an error line and Cancel
 * and Save buttons. Pressing submit in the field and pressing Save both go through startRequest.
 * Both paths share the password, error and loading states that the caller owns. The caller's
 * submit function gets the typed password, and its returned text, or null, becomes the shown
 * error.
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
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField

// Sends the password once at a time; the returned text becomes the error message.
private fun startRequest(
    enabled: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    submit: suspend (String) -> String?,
    password: MutableState<String>
) {
    // Because of the loading check, a second submit, for example from the field while a request
    // runs, launches nothing. Enabled is the same canSave flag that gates the Save button.
    if (!loading.value && enabled) {
        loading.value = true
        // Clears the old message before the new request so a stale error is not shown during
        // loading.
        error.value = null
        scope.launch {
            // Null from submit leaves no error shown, and any text is displayed in red below the
            // field.
            error.value = submit(password.value)
            loading.value = false
        }
    }
}

@Composable
internal fun ColumnScope.MethodsDialogContent(
    controller: AppController,
    hasAppCode: Boolean,
    hasBackup: Boolean,
    hasConfirmCodes: Boolean,
    canSave: Boolean,
    password: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    submit: suspend (String) -> String?,
    onDismiss: () -> Unit
) {
    // The order of the checks matters: when both hasAppCode and hasBackup are false, the first
    // text wins. With hasAppCode true and hasBackup false, the second text is shown.
    fun codeDescription(): String = when {
        !hasAppCode -> controller.container.pickByLanguage(
            "Код из приложения перестанет подходить. Входить можно будет подтверждением с другого устройства или резервным кодом.",
            "The app code will stop working. You will sign in by confirming on another device or with a backup code.",
            "Der App-Code funktioniert dann nicht mehr. Anmelden geht per Bestätigung auf einem anderen Gerät oder mit einem Backup-Code."
        )
        !hasBackup -> controller.container.pickByLanguage(
            "Запросы на другие устройства приходить не будут. Для входа понадобится код из приложения или резервный.",
            "Other devices will get no requests. Signing in will need the app code or a backup code.",
            "Andere Geräte bekommen keine Anfragen. Zum Anmelden braucht es den App-Code oder einen Backup-Code."
        )
        else -> controller.container.pickByLanguage(
            "Новый вход можно будет подтвердить и кодом, и с другого устройства.",
            "A new sign-in can be confirmed with the code or from another device.",
            "Eine neue Anmeldung lässt sich per Code oder auf einem anderen Gerät bestätigen."
        )
    }

    AppText(controller.container.pickByLanguage("Изменить способы входа?", "Change the ways to sign in?", "Anmeldearten ändern?"), AppTypography.titleMedium)
    AppText(codeDescription(), AppTypography.bodyMedium)

    // The password field only appears when hasConfirmCodes is true. Otherwise the password state
    // is passed to submit unchanged.
    if (hasConfirmCodes) {
        // Input is cut to 128 characters, and any edit clears the current error.
        AppTextField(
            value = password.value,
            onValueChange = { value ->
                password.value = value.take(128)
                error.value = null
            },
            placeholder = controller.container.pickByLanguage("Пароль", "Password", "Passwort"),
            modifier = Modifier.fillMaxWidth(),
            onSubmit = { startRequest(canSave, scope, loading, error, submit, password) }
        )
    }

    val message = error.value
    if (message != null) AppText(message, AppTypography.bodyMedium, color = AppColors.lightRed)

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(
            controller.container.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
            role = DisplayRole.Secondary
        )
        // The enabled flag repeats startRequest's guard, so the button greys out while a request
        // is loading.
        AppButton(
            controller.container.pickByLanguage("Сохранить", "Save", "Speichern"),
            onClick = { startRequest(canSave, scope, loading, error, submit, password) },
            modifier = Modifier.weight(1f),
            enabled = !loading.value && canSave
        )
    }
}
