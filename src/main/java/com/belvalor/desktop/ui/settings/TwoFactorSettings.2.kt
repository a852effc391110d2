/*
 * Provides pieces of the two-factor settings screen. A dialog collects a code and/or a password
 * and passes them to a suspend check supplied by the caller. A canvas paints a QR bit pattern.
 * Small helpers move a shared `MutableState<TwoFactorScreen?>` to a chosen screen. Row widgets
 * start API calls or switch methods. The cancel and forget calls run in a caller's coroutine
 * scope: on `TwoFactorCall.Ok` they bump a shared reload counter, and otherwise they show a
 * localized toast. Both toggle helpers forward to `applyMethods` and keep the other method's
 * current flag from the status response.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorRules
import com.belvalor.shared.data.network.TwoFactorStatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppToggle

/**
 * Fields are chosen from three flags. With `hasPassword=true`, `disabling=false` and
 * `withCode=true`, only the code field appears. With `disabling=true`, the password field is
 * added. With `withCode=false`, only the password field appears, and only if `hasPassword` is
 * true.
 */
@Composable
private fun CodeDialog(
    main: AppController,
    disabling: Boolean,
    hasPassword: Boolean,
    withCode: Boolean,
    onSubmit: suspend (code: String, password: String) -> String?,
    onClose: () -> Unit,
) {
    val vm = main.container
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The password is asked for only if the account has one, and only when disabling or when no
    // code is requested.
    val showPassword = hasPassword && (disabling || !withCode)
    // Confirm is allowed when every visible field is acceptable: the code must pass
    // `TwoFactorRules.canSubmit` if it is shown, and the password must be non-empty if it is
    // shown. If neither field is shown, this is true at once.
    val submittable = (!withCode || TwoFactorRules.canSubmit(code.value)) &&
        (!showPassword || password.value.isNotEmpty())

    PkDialog(onDismiss = onClose) {
        Column(
            modifier = Modifier.width(360.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                if (disabling) {
                    vm.pickByLanguage("Отключение 2FA", "Disable 2FA", "2FA deaktivieren")
                } else {
                    vm.pickByLanguage("Подтверждение 2FA", "2FA confirmation", "2FA-Bestätigung")
                },
                style = AppTypography.titleLarge,
                color = AppColors.paleMint,
            )
            // This explanatory text is the same whether the dialog is disabling or confirming.
            Text(
                vm.pickByLanguage(
                    "Для безопасности введите код из приложения-аутентификатора, чтобы привязать это устройство.",
                    "For security, enter a code from your authenticator app to link this device.",
                    "Zur Sicherheit geben Sie einen Code aus der Authenticator-App ein, um dieses Gerät zu verknüpfen.",
                ),
                style = AppTypography.bodySmall,
                color = AppColors.successGreen,
            )

            if (showPassword) {
                AppTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = vm.pickByLanguage("Пароль", "Password", "Passwort"),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (withCode) {
                AppTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                )
            }

            // Holds the last failure reason returned by `onSubmit`. It is cleared at the start of
            // each new attempt.
            error.value?.let {
                Text(it, style = AppTypography.labelLarge, color = AppColors.lightRed)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted spacer takes the free width so both buttons sit at the right end of
                // the row.
                Spacer(Modifier.weight(1f))
                // The Cancel button is disabled while a submission is running. Dismissing through
                // `PkDialog` still goes to `onClose`.
                AppButton(
                    vm.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                    role = DisplayRole.Secondary,
                    enabled = !busy.value,
                    onClick = onClose,
                )
                AppButton(
                    if (busy.value) {
                        vm.pickByLanguage("Проверка…", "Verifying…", "Prüfung…")
                    } else {
                        vm.pickByLanguage("Подтвердить", "Confirm", "Bestätigen")
                    },
                    role = DisplayRole.Primary,
                    enabled = !busy.value && submittable,
                    onClick = {
                    scope.launch {
                        // `busy` is set before the suspend call so both buttons disable and
                        // Confirm shows its verifying label. The old error is cleared so it does
                        // not stay beside a new attempt.
                        busy.value = true
                        error.value = null
                        // Surrounding whitespace is trimmed from the code. The password is passed
                        // exactly as typed.
                        val reason = onSubmit(code.value.trim(), password.value)
                        busy.value = false
                        // A null reason means success and closes the dialog. Any string is shown
                        // as the error, and the dialog stays open with both fields kept for a
                        // retry.
                        if (reason == null) {
                            onClose()
                        } else {
                            error.value = reason
                        }
                    }
                })
            }
        }
    }
}

/**
 * The pattern is drawn by `showBitPattern` on a white square that is `side` dp wide. The draw
 * lambda is remembered with `rows` as its key, so `Canvas` gets the same `onDraw` instance until
 * the rows change.
 */
@Composable
fun QrCode(rows: List<String>, side: Int = 200) {
    val remembered = remember(rows) {
        { drawScope: DrawScope -> showBitPattern(rows, drawScope) }
    }
    Canvas(
        modifier = Modifier.size(side.dp).background(Color.White),
        onDraw = remembered,
    )
}

/**
 * This helper and the two after it only write a screen value into `step`. Whatever observes `step`
 * decides what is shown.
 */
internal fun showSetup(step: MutableState<TwoFactorScreen?>) {
    step.value = TwoFactorScreen.Setup
}

internal fun showNewCodes(step: MutableState<TwoFactorScreen?>) {
    step.value = TwoFactorScreen.NewCodes
}

internal fun showDisable(step: MutableState<TwoFactorScreen?>) {
    step.value = TwoFactorScreen.Disable
}

/**
 * Starts without waiting and returns at once. The result is handled inside the launched coroutine.
 */
private fun cancelPendingSetup(
    scope: CoroutineScope,
    api: TwoFactorApi,
    main: AppController,
    reload: MutableIntState,
    vm: AppViewModel,
) {
    scope.launch {
        if (api.cancelRecovery() is TwoFactorCall.Ok) {
            // Only the change of the counter matters to its readers, not its value. It is bumped
            // only after a successful call.
            reload.intValue += 1
        } else {
            main.showToast(vm.pickByLanguage("Не удалось отменить", "Could not cancel", "Abbrechen fehlgeschlagen"))
        }
    }
}

/**
 * Follows the same pattern as `cancelPendingSetup`, with its own failure message.
 */
private fun forgetDevices(
    scope: CoroutineScope,
    api: TwoFactorApi,
    main: AppController,
    reload: MutableIntState,
    vm: AppViewModel,
) {
    scope.launch {
        if (api.forgetTrustedDevices() is TwoFactorCall.Ok) {
            reload.intValue += 1
        } else {
            main.showToast(vm.pickByLanguage("Не удалось выполнить", "Could not complete", "Vorgang fehlgeschlagen"))
        }
    }
}

// Keeps the approval method as it is and switches the code method.
private fun toggleCode(
    response: TwoFactorStatusResponse,
    main: AppController,
    vm: AppViewModel,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<TwoFactorStatusResponse?>,
    state3: MutableState<TwoFactorScreen?>,
    enabled: Boolean,
) {
    // For example, with `approvalEnabled=true` and `enabled=false`, this calls `applyMethods(...,
    // false, true)`. The code method is turned off and approval stays on.
    applyMethods(main, vm, state, state1, state2, state3, enabled, response.approvalEnabled)
}

// Keeps the code method as it is and switches the approval method.
internal fun toggleApproval(
    response: TwoFactorStatusResponse,
    main: AppController,
    vm: AppViewModel,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<TwoFactorStatusResponse?>,
    state3: MutableState<TwoFactorScreen?>,
    enabled: Boolean,
) {
    // For example, with `codeEnabled=true` and `enabled=false`, this passes `true` for code and
    // `false` for approval.
    applyMethods(main, vm, state, state1, state2, state3, response.codeEnabled, enabled)
}

@Composable
internal fun RowScope.TurnOnRow(vm: AppViewModel, step: MutableState<TwoFactorScreen?>) {
    // Makes no network call. It only moves `step` to the Setup screen.
    AppButton(vm.pickByLanguage("Включить", "Turn on", "Einschalten"), role = DisplayRole.Primary, onClick = {
        showSetup(step)
    })
}

@Composable
internal fun RowScope.CancelSetupRow(
    vm: AppViewModel,
    scope: CoroutineScope,
    api: TwoFactorApi,
    main: AppController,
    reload: MutableIntState,
) {
    // Runs `CancelRecoveryCoroutine` inside the launched coroutine and passes that coroutine's
    // scope as `this`.
    AppButton(vm.pickByLanguage("Отменить", "Cancel", "Abbrechen"), role = DisplayRole.Primary, onClick = {
        scope.launch { CancelRecoveryCoroutine(api, main, reload, vm).runSuspend(this) }
    })
}

@Composable
internal fun RowScope.CodeMethodRow(
    response: TwoFactorStatusResponse,
    main: AppController,
    vm: AppViewModel,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<TwoFactorStatusResponse?>,
    state3: MutableState<TwoFactorScreen?>,
) {
    // The toggle shows the `codeEnabled` value from the last status response. The requested value
    // `it` is only forwarded to `toggleCode` and is not stored here.
    AppToggle(response.codeEnabled, {
        toggleCode(response, main, vm, state, state1, state2, state3, it)
    })
}
