/*
 * Settings-screen pieces for two-step sign-in. Each row widget renders a toggle or button and
 * hands user actions to plain handlers. The handlers write shared Compose state: the current
 * TwoFactorScreen step, where null means no dialog is open, along with the shown backup codes, an
 * int counter, and the approval and code flags. Every state read and write goes through small
 * private accessors. applyMethods checks a method combination before writing the two flags and
 * choosing the next step, and failureText turns a failed call into a message in the user's
 * language.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorMethods
import com.belvalor.shared.data.network.TwoFactorStatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppToggle

@Composable
internal fun approvalRow(response: TwoFactorStatusResponse, appController: AppController, appViewModel: AppViewModel, approvalState: MutableState<Boolean>, codeEnabledState: MutableState<Boolean>, statusState: MutableState<TwoFactorStatusResponse?>, stepState: MutableState<TwoFactorScreen?>, rowScope: RowScope) {
    // The toggle shows approvalEnabled from the passed response, not from approvalState. Each flip
    // goes to toggleApproval along with every state holder, so that function can update the flags,
    // the status and the step together.
    AppToggle(response.approvalEnabled, { enabled -> toggleApproval(response, appController, appViewModel, approvalState, codeEnabledState, statusState, stepState, enabled) })
}

@Composable
internal fun createNewButton(appViewModel: AppViewModel, newCodesState: MutableState<TwoFactorScreen?>, rowScope: RowScope) {
    // pickByLanguage always receives the Russian, English and German texts in that order, as
    // everywhere in this file.
    val createNewLabel = appViewModel.pickByLanguage("Создать новые","Make new ones","Neue erstellen")
    AppButton(createNewLabel, onClick = { showNewCodes(newCodesState) })
}

@Composable
internal fun forgetAllButton(appViewModel: AppViewModel, response: TwoFactorStatusResponse, scope: CoroutineScope, api: TwoFactorApi, appController: AppController, counter: MutableIntState, rowScope: RowScope) {
    // The button stays disabled until the response reports at least one trusted device. The click
    // launches a coroutine in the given scope and passes that coroutine's own scope to runSuspend,
    // with the shared counter available to the forget routine.
    AppButton(appViewModel.pickByLanguage("Забыть все","Forget all","Alle vergessen"), onClick = { scope.launch { ForgetDevicesCoroutine(api, appController, counter, appViewModel).runSuspend(this) } }, enabled = response.trustedDevices > 0)
}

@Composable
internal fun turnOffButton(appViewModel: AppViewModel, enabledState: MutableState<TwoFactorScreen?>, rowScope: RowScope) {
    AppButton(appViewModel.pickByLanguage("Отключить","Turn off","Ausschalten"), onClick = { showDisable(enabledState) })
}

internal fun onCodesLoaded(stepState: MutableState<TwoFactorScreen?>, counter: MutableIntState, codesState: MutableState<List<String>>, codes: List<String>) {
    // An empty list closes the step and raises the counter by one, for example from 3 to 4,
    // without touching codesState. A non-empty list is stored first and the Codes screen opens
    // after it.
    if (codes.isEmpty()) { writeStep(stepState, null); writeCounter(counter, readCounter(counter) + 1) } else { writeCodes(codesState, codes); writeStep(stepState, TwoFactorScreen.Codes) }
}

/**
 * onNewCodes, dismissStep and clearDialog behave the same way: each only sets the step to null,
 * which closes any open screen.
 */
private fun onNewCodes(stepState: MutableState<TwoFactorScreen?>) { writeStep(stepState, null) }
internal fun dismissStep(stepState: MutableState<TwoFactorScreen?>) { writeStep(stepState, null) }
/**
 * Unlike a plain dismiss, this also empties the stored codes and raises the counter by one, so no
 * earlier codes stay in state once the screen closes.
 */
internal fun resetCodes(stepState: MutableState<TwoFactorScreen?>, codesState: MutableState<List<String>>, counter: MutableIntState) { writeStep(stepState, null); writeCodes(codesState, emptyList()); writeCounter(counter, readCounter(counter) + 1) }
internal fun clearDialog(stepState: MutableState<TwoFactorScreen?>) { writeStep(stepState, null) }

/**
 * These thin accessors keep each read and write on one state holder in one place. They have no
 * side effects beyond the value assignment.
 */
private fun readStatus(state: MutableState<TwoFactorStatusResponse?>) = state.value
private fun writeStatus(state: MutableState<TwoFactorStatusResponse?>, value: TwoFactorStatusResponse?) { state.value = value }
private fun readStep(state: MutableState<TwoFactorScreen?>) = state.value
private fun writeStep(state: MutableState<TwoFactorScreen?>, value: TwoFactorScreen?) { state.value = value }
private fun readCodes(state: MutableState<List<String>>) = state.value
private fun writeCodes(state: MutableState<List<String>>, codes: List<String>) { state.value = codes }
private fun readCounter(counter: MutableIntState) = counter.intValue
private fun writeCounter(counter: MutableIntState, value: Int) { counter.intValue = value }
private fun readApproval(state: MutableState<Boolean>) = state.value
private fun writeApproval(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun readCodeEnabled(state: MutableState<Boolean>) = state.value
private fun writeCodeEnabled(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }

/**
 * Known server codes map to fixed texts. For any other code the server's message is used, and the
 * generic text appears only when that message is empty or only whitespace.
 */
internal fun failureText(appViewModel: AppViewModel, failure: TwoFactorCall.Failed): String = when (failure.code) {
    "two_factor_required_for_staff" -> appViewModel.pickByLanguage("Для админов и модераторов двухэтапный вход обязателен.","Two-step sign-in is required for admins and moderators.","Für Admins und Moderatoren ist die zweistufige Anmeldung Pflicht.")
    "two_factor_code_setup_needed"  -> appViewModel.pickByLanguage("Сначала настрой приложение-аутентификатор.","Set up the authenticator app first.","Richte zuerst die Authenticator-App ein.")
    "wrong_password"                -> appViewModel.pickByLanguage("Неверный пароль","Wrong password","Falsches Passwort")
    "invalid_code"                  -> appViewModel.pickByLanguage("Неверный код","Wrong code","Falscher Code")
    "two_factor_locked"             -> appViewModel.pickByLanguage("Слишком много неверных кодов. Попробуй позже.","Too many wrong codes. Try again later.","Zu viele falsche Codes. Versuche es später.")
    "network"                       -> appViewModel.pickByLanguage("Нет связи с сервером","No connection to the server","Keine Verbindung zum Server")
    "two_factor_no_method"          -> appViewModel.pickByLanguage("Хотя бы один способ подтверждения должен остаться включённым.","At least one way to confirm must stay on.","Mindestens eine Bestätigungsart muss aktiv bleiben.")
    else                            -> failure.message.ifBlank { appViewModel.pickByLanguage("Что-то пошло не так","Something went wrong","Etwas ist schiefgelaufen") }
}

internal fun applyMethods(appController: AppController, appViewModel: AppViewModel, approvalState: MutableState<Boolean>, codeEnabledState: MutableState<Boolean>, statusState: MutableState<TwoFactorStatusResponse?>, stepState: MutableState<TwoFactorScreen?>, codeEnabled: Boolean, approvalEnabled: Boolean) {
    if (!TwoFactorMethods.valid(approvalEnabled, codeEnabled)) {
        // When TwoFactorMethods.valid refuses the pair, a toast appears and the function returns
        // before writing anything. The flags and the step keep their earlier values.
        appController.showToast(appViewModel.pickByLanguage("Хотя бы один способ подтверждения должен остаться включённым.","At least one way to confirm must stay on.","Mindestens eine Bestätigungsart muss aktiv bleiben.")); return
    }
    // Both flags are written before the step changes, so the next screen sees the new combination.
    writeApproval(approvalState, approvalEnabled); writeCodeEnabled(codeEnabledState, codeEnabled)
    // Opens AddApp only when the code is being turned on and the loaded status shows no code
    // method yet; with status still null (not loaded) or code already set up, it falls back to
    // Methods.
    writeStep(stepState, if (codeEnabled) { val s2 = readStatus(statusState); if (s2 != null && !s2.codeEnabled) TwoFactorScreen.AddApp else TwoFactorScreen.Methods } else TwoFactorScreen.Methods)
}
