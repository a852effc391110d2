/*
 * Shows at most one blocking dialog for the signed-in session, picked by priority: the first
 * pending login request from another device, then the notice after a denial, then a prompt for
 * admins and moderators to set up two-step sign-in. LoginApprovalHost owns all state as remembered
 * MutableState holders and passes them down to the content composables, which change them only
 * through the small extension accessors at the end. Polling fills the request list.
 * respondToRequest answers the head of that list through TwoFactorApi, drops it on success, and
 * after a successful denial raises the flag that selects the follow-up dialog.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.settings.SettingsSection
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.LoginRequestItem
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import com.belvalor.desktop.ui.components.PkDialog

/**
 * Modal that asks the current session whether a login attempt from another
 * device is legitimate. Pending login requests are polled every 30 seconds
 * while the window is focused. “Это не я” denies the request and shows a
 * follow-up pointing to a password change; “Это я” approves it. Admins and
 * moderators for whom two-step sign-in is required but off are asked to set it up.
 */
@Composable
fun LoginApprovalHost(controller: AppController) {
    // The container supplies the language picker and the API client, and the same object is passed
    // to the content composables as viewModel.
    val viewModel = controller.container
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one TwoFactorApi instead of wrapping the client
    // again each time.
    val api = remember { TwoFactorApi(viewModel.apiClient.api) }

    // Reading the focus flag here means a focus change recomposes the host and restarts the
    // polling effect keyed on it.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Each new counter value restarts the polling effect, and the effect treats a value of 0 as no
    // change having happened yet.
    val loginRequestsRefreshToken by LanguageChangeNotifier.changeCounterFlow.collectAsState()
    val loginRequests = remember { mutableStateOf<List<LoginRequestItem>>(emptyList()) }
    // True while an approve or deny call is in flight. It disables both buttons and makes
    // respondToRequest ignore further taps.
    val busy = remember { mutableStateOf(false) }
    // Set only after a successful denial. It selects the follow-up dialog once no request is left
    // at the head of the list.
    val accountSessionDenied = remember { mutableStateOf(false) }
    // Filled from the server status, and true only when two-step sign-in is required for the
    // account but not turned on.
    val twoStepMandatory = remember { mutableStateOf(false) }
    // Local flag set when the user opens account settings from the prompt. It hides the prompt and
    // makes later status checks return early.
    val twoStepEnabled = remember { mutableStateOf(false) }

    // Refreshes right away and then every 30 seconds while the window is focused.
    // While unfocused, a single refresh is done unless the counter is still zero.
    // A change of either key restarts the effect.
    LaunchedEffect(windowFocused, loginRequestsRefreshToken) {
        // With the window unfocused and the counter still zero, nothing is fetched at all, so a
        // window that starts in the background shows no requests until it gains focus or a
        // login-approval notification is opened.
        if (!windowFocused && loginRequestsRefreshToken == 0L) return@LaunchedEffect
        // A failed call leaves the current list as it is, so a network error does not clear a
        // request already on screen.
        while (true) {
            (api.loginRequests() as? TwoFactorCall.Ok)?.let { loginRequests.setRequests(it.value) }
            // Unfocused runs stop after one fetch, so opening a login-approval notification in the
            // background refreshes once without starting a 30-second loop.
            if (!windowFocused) return@LaunchedEffect
            // The wait is cancelled with the effect when focus or the counter changes, so only one
            // loop runs at a time.
            delay(30_000)
        }
    }

    val roleString = controller.user.role
    // Keyed on the role, so a role change reruns the check. The role is compared as a raw string,
    // e.g. "admin" continues while "user" returns at once.
    LaunchedEffect(roleString) {
        if (roleString != "admin" && roleString != "moderator") return@LaunchedEffect
        // After the user has gone to settings from the prompt, the status is not fetched again.
        if (twoStepEnabled.isEnabled()) return@LaunchedEffect
        (api.status() as? TwoFactorCall.Ok)?.value?.let { status ->
            twoStepMandatory.setRequired(status.required && !status.enabled)
        }
    }

    // Only the head of the list is shown. After it is answered, the next item appears on the
    // following recomposition.
    val currentRequest = loginRequests.getRequests().firstOrNull()
    // Branches are tried in order, so a pending request hides both the denied notice and the
    // prompt, and the notice hides the prompt. When no branch matches, nothing is drawn.
    when {
        // The dismiss handler does nothing, so the request dialog closes only when the request is
        // answered.
        currentRequest != null -> PkDialog(onDismiss = ::doNothing) {
            RequestContent(viewModel, controller, currentRequest, scope, api, busy, loginRequests, accountSessionDenied)
        }
        // Dismissing the notice clears the flag in the same way as the OK button does.
        accountSessionDenied.isDenied() -> PkDialog(
            onDismiss = { accountSessionDenied.closeRequestPanel() },
        ) {
            DeniedContent(viewModel, accountSessionDenied)
        }
        // Dismiss requests are ignored, so the prompt goes away only through its button.
        twoStepMandatory.isRequired() && !twoStepEnabled.isEnabled() -> PkDialog(onDismiss = ::ignoreClick) {
            EnableTwoStepContent(viewModel, controller, twoStepEnabled)
        }
    }
}

/**
 * Lays out one request: a heading, a warning, one line per known device detail, and two
 * equal-width buttons that both go through respondToRequest with the shared state holders.
 */
@Composable
private fun RequestContent(
    viewModel: AppViewModel,
    controller: AppController,
    item: LoginRequestItem,
    scope: CoroutineScope,
    api: TwoFactorApi,
    busy: MutableState<Boolean>,
    list: MutableState<List<LoginRequestItem>>,
    accountSessionDenied: MutableState<Boolean>,
) {
    AppText(
        text = viewModel.pickByLanguage("Подтвердите вход", "Confirm the sign-in", "Anmeldung bestätigen"),
        style = AppTypography.headlineMedium,
    )
    AppText(
        text = viewModel.pickByLanguage(
            "Кто-то ввёл верный пароль от вашего аккаунта и входит с другого устройства.",
            "Someone entered the right password and is signing in from another device.",
            "Jemand hat das richtige Passwort eingegeben und meldet sich auf einem anderen Gerät an.",
        ),
        style = AppTypography.bodyMedium,
    )
    // Missing details produce no line, so this list may be empty.
    buildDeviceDetails(controller, item).forEach { line ->
        AppText(text = line, style = AppTypography.bodyMedium, color = AppColors.paleMint)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons are disabled while busy. Together with the check in respondToRequest, this
        // allows only one answer in flight at a time.
        AppButton(
            text = viewModel.pickByLanguage("Это не я", "Not me", "Das bin ich nicht"),
            onClick = { onDeny(scope, busy, api, item, list, accountSessionDenied) },
            modifier = Modifier.weight(1f),
            role = DisplayRole.Secondary,
            enabled = !busy.isBusy(),
        )
        AppButton(
            text = viewModel.pickByLanguage("Это я", "It's me", "Das bin ich"),
            onClick = { onApprove(scope, busy, api, item, list, accountSessionDenied) },
            modifier = Modifier.weight(1f),
            enabled = !busy.isBusy(),
        )
    }
}

/**
 * Follow-up shown after a successful denial. OK clears the flag, which leaves the host to show the
 * two-step prompt or nothing.
 */
@Composable
private fun DeniedContent(
    viewModel: AppViewModel,
    accountSessionDenied: MutableState<Boolean>,
) {
    AppText(
        text = viewModel.pickByLanguage("Вход отклонён", "Sign-in denied", "Anmeldung abgelehnt"),
        style = AppTypography.headlineMedium,
    )
    AppText(
        text = viewModel.pickByLanguage(
            "Тот, кто входил, знает ваш пароль. Смените его в настройках аккаунта.",
            "Whoever tried knows your password. Change it in the account settings.",
            "Wer es versucht hat, kennt dein Passwort. Ändere es in den Kontoeinstellungen.",
        ),
        style = AppTypography.bodyMedium,
    )
    AppButton(
        text = "OK",
        onClick = { accountSessionDenied.dismissDenied() },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Prompt for admins and moderators. Its only button leaves for the account section of settings.
 */
@Composable
private fun EnableTwoStepContent(
    viewModel: AppViewModel,
    controller: AppController,
    twoStepEnabled: MutableState<Boolean>,
) {
    AppText(
        text = viewModel.pickByLanguage(
            "Включите двухэтапный вход",
            "Turn on two-step sign-in",
            "Zweistufige Anmeldung einschalten",
        ),
        style = AppTypography.headlineMedium,
    )
    AppText(
        text = viewModel.pickByLanguage(
            "Для админов и модераторов он обязателен: без него инструменты модерации скоро перестанут открываться.",
            "It is required for admins and moderators: without it the moderation tools will soon stop opening.",
            "Für Admins und Moderatoren ist sie Pflicht: Ohne sie öffnen sich die Moderationswerkzeuge bald nicht mehr.",
        ),
        style = AppTypography.bodyMedium,
    )
    AppButton(
        text = viewModel.pickByLanguage("Настроить", "Set up", "Einrichten"),
        onClick = { openAccountSettings(controller, twoStepEnabled) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Builds up to four labelled lines in the current language: device, country, network address and
 * time. Each line is added only when its source field is usable.
 */
private fun buildDeviceDetails(controller: AppController, item: LoginRequestItem): List<String> {
    val viewModel = controller.container
    val lines = mutableListOf<String>()
    // Name and platform share one line joined by " · ", e.g. name "Laptop" with platform "WINDOWS"
    // gives "Laptop · Windows". A blank name is dropped.
    val line = listOfNotNull(
        item.deviceName?.takeIf { it.isNotBlank() },
        item.platform?.lowercase()?.let {
            // The platform is matched in lower case. Known values get fixed casing, an empty value
            // is dropped, and any other value keeps its original text, e.g. "macOS" stays "macOS".
            when (it) {
                "android" -> "Android"
                "" -> null
                "windows" -> "Windows"
                else -> item.platform
            }
        },
    ).joinToString(" · ")
    // When neither part is present, the joined string is empty and no device line is added.
    if (line.isNotBlank()) {
        lines += viewModel.pickByLanguage("Устройство: ", "Device: ", "Gerät: ") + line
    }
    val country = item.country
    // Only two-letter values are used as region codes. Any other value adds no country line.
    if (country != null && country.length == 2) {
        // The region name is localised into the UI language, e.g. "DE" with code "en" gives
        // "Germany". If the lookup throws or returns a blank name, the raw code is shown instead.
        val displayName = runCatching {
            Locale("", country).getDisplayCountry(Locale(viewModel.language.code))
        }.getOrNull().orEmpty().ifBlank { country }
        lines += viewModel.pickByLanguage("Страна: ", "Country: ", "Land: ") + displayName
    }
    item.ip?.takeIf { it.isNotBlank() }?.let {
        lines += viewModel.pickByLanguage("Сеть: ", "Network: ", "Netz: ") + it
    }
    // A null time adds no line. Otherwise the value goes through formatTimestamp unchanged.
    item.createdAt?.let {
        lines += viewModel.pickByLanguage("Время: ", "Time: ", "Zeit: ") + formatTimestamp(it)
    }
    return lines
}

/**
 * Visible to the whole module, unlike onDeny. Both only fix the approve flag passed to
 * respondToRequest.
 */
internal fun onApprove(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: TwoFactorApi,
    item: LoginRequestItem,
    list: MutableState<List<LoginRequestItem>>,
    accountSessionDenied: MutableState<Boolean>,
) {
    respondToRequest(scope, busy, api, item, list, accountSessionDenied, approve = true)
}

private fun onDeny(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: TwoFactorApi,
    item: LoginRequestItem,
    list: MutableState<List<LoginRequestItem>>,
    accountSessionDenied: MutableState<Boolean>,
) {
    respondToRequest(scope, busy, api, item, list, accountSessionDenied, approve = false)
}

/**
 * Sets the flag first so the prompt closes, then navigates to the account section of settings.
 */
private fun openAccountSettings(controller: AppController, twoStepEnabled: MutableState<Boolean>) {
    twoStepEnabled.setEnabled(true)
    controller.replaceRoute(AppDestination.SettingsDestination(SettingsSection.Account))
}

private fun respondToRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: TwoFactorApi,
    item: LoginRequestItem,
    list: MutableState<List<LoginRequestItem>>,
    accountSessionDenied: MutableState<Boolean>,
    approve: Boolean,
) {
    // Guards against a second tap that lands before the buttons recompose as disabled.
    if (busy.isBusy()) return
    busy.setBusy(true)
    // Runs in the host's remembered scope, and the state holders are updated from this coroutine
    // after the call returns.
    scope.launch {
        val succeeded = if (approve) {
            api.approve(item.id) is TwoFactorCall.Ok
        } else {
            api.deny(item.id) is TwoFactorCall.Ok
        }
        // The dialog always shows the head of the list, so dropping one item removes the request
        // just answered. The list moves on only when approve or deny succeeded; otherwise the
        // request stays so it can be answered again. A poll that finishes during the call can
        // replace the list first, and the drop then applies to that new list.
        if (succeeded) list.setRequests(list.getRequests().drop(1))
        // Only a successful denial raises the flag. Because request dialogs take priority, the
        // notice appears only once no request is left, e.g. with two requests pending, denying the
        // first shows the second before the notice.
        if (succeeded && !approve) accountSessionDenied.setDenied(true)
        // Reset after success and failure alike, so a failed call re-enables both buttons.
        busy.setBusy(false)
    }
}

/**
 * Empty dismiss handlers: a dismiss request leaves the dialog open.
 */
private fun doNothing() = Unit
private fun ignoreClick() = Unit

/**
 * Named accessors over plain MutableState. The Boolean variants differ only in name to show which
 * flag is meant, and each reads or writes the same value field.
 */
private fun MutableState<List<LoginRequestItem>>.getRequests(): List<LoginRequestItem> = value
private fun MutableState<List<LoginRequestItem>>.setRequests(value: List<LoginRequestItem>) { this.value = value }
private fun MutableState<Boolean>.isBusy(): Boolean = value
private fun MutableState<Boolean>.setBusy(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isDenied(): Boolean = value
private fun MutableState<Boolean>.setDenied(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isRequired(): Boolean = value
private fun MutableState<Boolean>.setRequired(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isEnabled(): Boolean = value
private fun MutableState<Boolean>.setEnabled(value: Boolean) { this.value = value }
/**
 * Both clear the flag, the same as calling setDenied(false).
 */
private fun MutableState<Boolean>.closeRequestPanel() { this.value = false }
private fun MutableState<Boolean>.dismissDenied() { this.value = false }
