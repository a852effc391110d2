/*
 * Renders a two-phase dialog for turning on two-step sign-in or linking an authenticator app, plus
 * a canvas helper that paints a boolean grid as black squares. SetupDialog keeps its inputs, the
 * pending setup response, a busy flag and an error text in remembered states. Each state object is
 * handed to submitSetup or submitEnable, which can write back. The dialog reads the same values
 * through delegated vars, so those writes recompose it. With no response held it asks for the
 * method and, if required, the password; with one held it shows the QR code, the secret and a
 * six-digit code field.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorRules
import com.belvalor.shared.data.network.TwoFactorSetupResponse
import kotlinx.coroutines.launch

/**
 * useAuthenticator picks between the authenticator flow and the general one. requirePassword adds
 * the password field and makes a non-empty password a condition for the first button. Every text
 * comes from viewModel.pickByLanguage with Russian, English and German variants in that order.
 */
@Composable
internal fun SetupDialog(
    useAuthenticator: Boolean,
    onCancel: () -> Unit,
    viewModel: AppViewModel,
    requirePassword: Boolean,
    api: TwoFactorApi,
    onSuccess: (List<String>) -> Unit,
) {
    // Each value is a remembered State plus a delegated var over it: the var is for reading and
    // writing here, and the State object is what the submit helpers receive, so their writes show
    // up in this dialog. The values last only while the dialog stays composed.
    val passwordState = remember { mutableStateOf("") }
    var currentPassword by passwordState
    val approvalOnlyState = remember { mutableStateOf(false) }
    // Only the general flow uses this. The two toggles below edit it, and when it is true without
    // the authenticator flow the first button reads Turn on instead of Next.
    var useOtherForSetup by approvalOnlyState
    val pendingState = remember { mutableStateOf<TwoFactorSetupResponse?>(null) }
    // Null selects the first phase and a response selects the QR and code phase; here pendingState
    // is handed only to submitSetup.
    var pendingResult by pendingState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    // Both helpers launch their work in this scope, which is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    fun startSetup() {
        submitSetup(scope, busyState, errorState, useAuthenticator, api, onSuccess, approvalOnlyState, passwordState, viewModel, pendingState)
    }

    // submitEnable reads the code from codeState rather than from value, so Enter and the button
    // both send whatever code is current.
    fun finish(value: String) {
        submitEnable(scope, busyState, codeState, errorState, api, onSuccess, viewModel)
    }

    // Keeps only digits; the code is sent by the Turn on button or Enter, so that click can't land
    // on the backup codes the answer opens in the same place.
    fun onDigitsEntered(value: String) {
        // For example, pasting "12 34-567" gives "123456": non-digits are dropped first, then the
        // first six digits are kept. Any edit also clears a shown error.
        code = value.filter { it.isDigit() }.take(6)
        errorMessage = null
    }

    // Copies the same secret shown in bold below, so it can be typed into the app when the QR code
    // is not scanned.
    fun copySecret(response: TwoFactorSetupResponse) {
        clipboard.setText(AnnotatedString(response.secret))
    }

    AppText(
        if (useAuthenticator) viewModel.pickByLanguage("Подключить приложение-аутентификатор", "Connect an authenticator app", "Authenticator-App verbinden") else viewModel.pickByLanguage("Включить двухэтапный вход", "Turn on two-step sign-in", "Zweistufige Anmeldung einschalten"),
        AppTypography.headlineMedium,
    )

    // Copied into a local val so the else branch can use it as non-null, since a delegated var
    // cannot be smart-cast.
    val pending = pendingResult
    if (pending == null) {
        if (useAuthenticator) {
            AppText(viewModel.pickByLanguage("Покажем QR-код для приложения (Google Authenticator, Microsoft Authenticator, Aegis…). Резервные коды останутся прежними.", "We will show a QR code for the app (Google Authenticator, Microsoft Authenticator, Aegis…). Your backup codes stay the same.", "Wir zeigen einen QR-Code für die App (Google Authenticator, Microsoft Authenticator, Aegis…). Deine Backup-Codes bleiben gleich."), AppTypography.bodyMedium)
        } else {
            AppText(viewModel.pickByLanguage("После пароля Pickle попросит второе подтверждение. Выбери какое; потом это можно поменять здесь же. Резервные коды работают всегда.", "After the password, Pickle will ask for a second confirmation. Pick which one; you can change it here later. Backup codes always work.", "Nach dem Passwort fragt Pickle nach einer zweiten Bestätigung. Wähle die Art; du kannst sie hier später ändern. Backup-Codes funktionieren immer."), AppTypography.bodyMedium)
            // The two toggles act as one choice: the first is on exactly when useOtherForSetup is
            // false. Turning the first off sets it true and turning the second off sets it false,
            // so one of the two is always checked.
            AppToggle(
                checked = !useOtherForSetup,
                onCheckedChange = { useOtherForSetup = !it },
                label = { AppText(viewModel.pickByLanguage("Это устройство как основной способ", "Use this device as the primary authentication", "Dieses Gerät als Hauptauthentifizierung verwenden"), AppTypography.bodyMedium) },
            )
            AppToggle(
                checked = useOtherForSetup,
                onCheckedChange = { useOtherForSetup = it },
                label = { AppText(viewModel.pickByLanguage("Другое устройство", "Using another device", "Ein anderes Gerät verwenden"), AppTypography.bodyMedium) },
            )
        }
        // Enter in this field calls startSetup directly, the same as pressing the button below.
        if (requirePassword) {
            AppTextField(
                value = currentPassword,
                onValueChange = { currentPassword = it; errorMessage = null },
                label = viewModel.pickByLanguage("Текущий пароль", "Current password", "Aktuelles Passwort"),
                modifier = Modifier.fillMaxWidth(),
                isPassword = true,
                onSubmit = { startSetup() },
            )
        }
        errorMessage?.let { message ->
            AppText(message, AppTypography.bodyMedium, color = AppColors.lightRed)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AppButton(viewModel.pickByLanguage("Отмена", "Cancel", "Abbrechen"), onClick = onCancel, role = DisplayRole.Secondary, modifier = Modifier.weight(1f))
            // The label checks busy first, then Turn on for the other-device choice in the general
            // flow, else Next. While busy, or with requirePassword true and an empty password, the
            // button is disabled; with requirePassword false only busy disables it.
            AppButton(
                text = if (busy) {
                    viewModel.pickByLanguage("Готовим…", "Preparing…", "Wird vorbereitet…")
                } else if (useOtherForSetup && !useAuthenticator) {
                    viewModel.pickByLanguage("Включить", "Turn on", "Einschalten")
                } else {
                    viewModel.pickByLanguage("Дальше", "Next", "Weiter")
                },
                onClick = { startSetup() },
                enabled = !busy && (!requirePassword || currentPassword.isNotEmpty()),
                modifier = Modifier.weight(1f),
            )
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // qrGrid can return null for a response; then only the secret text and the copy button
            // are shown.
            TwoFactorRules.qrGrid(pending)?.let { grid ->
                QrCode(grid)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    viewModel.pickByLanguage("Отсканируй QR-код приложением на телефоне или введи ключ вручную:", "Scan the QR code with the app on your phone, or type the key in:", "Scanne den QR-Code mit der App auf dem Handy oder gib den Schlüssel ein:"),
                    AppTypography.bodyMedium,
                )
                AppText(pending.secret, AppTypography.bodyLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace), color = AppColors.paleMint)
                AppTextButton(
                    text = viewModel.pickByLanguage("Скопировать ключ", "Copy the key", "Schlüssel kopieren"),
                    onClick = { copySecret(pending) },
                )
            }
        }
        // The placeholder shows the expected six-digit form; onDigitsEntered keeps the input to at
        // most six digits.
        AppTextField(
            value = code,
            onValueChange = { onDigitsEntered(it) },
            label = viewModel.pickByLanguage("Код из приложения", "Code from the app", "Code aus der App"),
            modifier = Modifier.fillMaxWidth(),
            placeholder = "000000",
            onSubmit = { finish(code) },
        )
        errorMessage?.let { message ->
            AppText(message, AppTypography.bodyMedium, color = AppColors.lightRed)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AppButton(viewModel.pickByLanguage("Отмена", "Cancel", "Abbrechen"), onClick = onCancel, role = DisplayRole.Secondary, modifier = Modifier.weight(1f))
            // Enabled only with exactly six digits and no request running. Because input is capped
            // at six, this check is what holds back a shorter code from the button.
            AppButton(
                text = if (busy) {
                    viewModel.pickByLanguage("Проверяем…", "Checking…", "Wird geprüft…")
                } else {
                    viewModel.pickByLanguage("Включить", "Turn on", "Einschalten")
                },
                onClick = { finish(code) },
                enabled = !busy && code.length == 6,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun drawCodesGrid(grid: List<List<Boolean>>) {
    val cell = 3.dp
    Canvas(modifier = Modifier.size(cell * grid.size).background(Color.White)) {
        // The conversion happens inside the draw scope, where density is known, so the cell size
        // follows the screen density.
        val cellPx = cell.toPx()
        grid.forEachIndexed { row, columns ->
            columns.forEachIndexed { column, fill ->
                if (fill) {
                    drawRect(Color.Black, topLeft = Offset(column * cellPx, row * cellPx), size = Size(cellPx, cellPx))
                }
            }
        }
    }
}
