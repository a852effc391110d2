/*
 * Renders the second sign-in step, shown after the password is accepted. In this step the user
 * either waits for approval from another signed-in device or types an authenticator or backup
 * code. The user can also ask for two-step sign-in to be switched off. TwoFactorPane keeps its
 * state in remembered Compose state and runs two LaunchedEffect loops: a 3-second poll when
 * approval is possible, and a 1-second countdown. It launches verify and recovery requests on a
 * remembered coroutine scope. Every server outcome goes through handleResult, whichever path
 * produced it, and handleResult changes the pane only through setter lambdas it is given. The
 * `answered` flag is the shared stop signal: once a SignedIn, Expired or Denied result sets it,
 * both loops end and submit returns early.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkSpinner
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.AuthResponse
import com.belvalor.shared.data.network.SecondFactorResult
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorMethods
import com.belvalor.shared.data.network.TwoFactorRules
import com.belvalor.shared.domain.model.TwoFactorChallenge
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.PkDialog

@Composable
fun TwoFactorPane(
    app: AppViewModel,
    challenge: TwoFactorChallenge,
    onSignedIn: (AuthResponse) -> Unit,
    onCancelled: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Created once per composition of this pane with no keys, so the same API object serves polls,
    // verifies and recovery requests.
    val api = remember { TwoFactorApi(app.apiClient.api) }

    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Defaults to checked. The current value is sent with every verify and poll call, so toggling
    // it affects only calls made afterwards.
    var trusted by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    // Never reset to false. After a final result, both loops exit at their next check and submit
    // ignores further presses.
    var answered by remember { mutableStateOf(false) }
    // Seeded from the challenge, so a recovery requested earlier shows its notice at once. While
    // it is non-null, the notice replaces the recovery link in both modes.
    var recoverySent by remember { mutableStateOf(challenge.recoveryAvailableAt) }
    var recoveryHelp by remember { mutableStateOf(false) }
    // true while waiting for an approval from another device, false while entering a code
    var pickedCode by remember(challenge.challengeToken) {
        mutableStateOf(TwoFactorMethods.startsWaiting(challenge))
    }
    // If secondsLeft gives null, the countdown starts from 600 seconds and is kept locally by the
    // countdown loop.
    var remaining by remember { mutableStateOf(TwoFactorMethods.secondsLeft(challenge.expiresAt) ?: 600L) }

    // The poll runs only while both flags hold. If the condition turns false on recomposition, the
    // effect leaves composition and its coroutine is cancelled. Polling does not depend on
    // pickedCode, so an approval still signs in while the user is typing a code.
    if (challenge.canApprove && challenge.approvalEnabled) {
        // Poll every 3 seconds for an answer given on another device
        LaunchedEffect(challenge.challengeToken) {
            while (!answered) {
                // The wait comes before the request, so the first poll goes out about 3 seconds
                // after the pane appears.
                delay(3000)
                // Skips this round while a code verification is outstanding; the next attempt
                // comes 3 seconds later.
                if (submitting) continue
                // Failed and Pending poll results are dropped silently, so a network error during
                // polling shows no message and the loop keeps going. Every other result is handled
                // like a submitted code's result.
                api.poll(challenge, trusted).let { result ->
                    if (result is SecondFactorResult.Failed || result is SecondFactorResult.Pending) return@let
                    handleResult(
                        onSignedIn = onSignedIn,
                        app = app,
                        onCancelled = onCancelled,
                        requestSent = { answered = true },
                        clearCode = { code = "" },
                        setError = { error = it },
                        setRecoverySent = { recoverySent = it },
                        result = result,
                    )
                }
            }
        }
    }

    // Countdown until the challenge expires
    LaunchedEffect(challenge.challengeToken) {
        while (!answered) {
            // The server expiry is preferred on every tick. Only when it is unreadable does the
            // loop count down locally, clamped at zero. Example: with null, 600 becomes 599 on the
            // first pass, then drops by one per second.
            remaining = TwoFactorMethods.secondsLeft(challenge.expiresAt) ?: (remaining - 1).coerceAtLeast(0L)
            // At zero the pane reuses the Expired path. That sets answered and calls onCancelled
            // with the timeout message. The break stops a second Expired from being handled.
            if (remaining <= 0) {
                handleResult(
                    onSignedIn = onSignedIn,
                    app = app,
                    onCancelled = onCancelled,
                    requestSent = { answered = true },
                    clearCode = { code = "" },
                    setError = { error = it },
                    setRecoverySent = { recoverySent = it },
                    result = SecondFactorResult.Expired,
                )
                break
            }
            delay(1000)
        }
    }

    fun submit() {
        // One guard covers the Sign in button, the field's submit action and auto-submit while
        // typing. It rejects a duplicate request, a request after a final result, and a code the
        // rules refuse.
        if (submitting || answered || !TwoFactorRules.canSubmit(code)) return
        // Set before the coroutine starts, so a second press in the same frame is refused and the
        // poll loop pauses.
        submitting = true
        error = null
        scope.launch {
            val result = api.verify(challenge, code, trusted)
            handleResult(
                onSignedIn = onSignedIn,
                app = app,
                onCancelled = onCancelled,
                requestSent = { answered = true },
                clearCode = { code = "" },
                setError = { error = it },
                setRecoverySent = { recoverySent = it },
                result = result,
            )
            // Reset after the result is handled, including on WrongCode and Locked, so the button
            // becomes usable again.
            submitting = false
        }
    }

    fun requestRecovery() {
        // The dialog closes before the request, and no guard here prevents sending it twice. A
        // RecoveryRequested result sets the notice time; a Failed result shows an error.
        recoveryHelp = false
        scope.launch {
            val result = api.requestRecovery(challenge)
            handleResult(
                onSignedIn = onSignedIn,
                app = app,
                onCancelled = onCancelled,
                requestSent = { answered = true },
                clearCode = { code = "" },
                setError = { error = it },
                setRecoverySent = { recoverySent = it },
                result = result,
            )
        }
    }

    // Recomputed each recomposition. The countdown loop changes remaining every second, so both
    // mode headers refresh once per tick.
    val time = remaining
    val countdown = TwoFactorMethods.clock(time)
    // Every pickByLanguage call in this file passes the Russian, English and German text in that
    // order; AppViewModel decides which one is shown.
    val trustText = app.pickByLanguage(
        "Доверять этому компьютеру 30 дней",
        "Trust this computer for 30 days",
        "Diesem Computer 30 Tage vertrauen",
    )

    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        // Waiting mode. The spinner and the countdown line make clear that the pane is polling and
        // needs no input.
        if (pickedCode) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PkSpinner(22.dp)
                AppText(
                    text = app.pickByLanguage(
                        "Подтверди вход",
                        "Confirm the sign-in",
                        "Anmeldung bestätigen",
                    ),
                    style = AppTypography.headlineLarge,
                )
            }
            AppText(
                text = app.pickByLanguage(
                    "Мы отправили запрос на устройства, где ты уже вошёл в Pickle (телефон или другой компьютер). Открой Pickle там и нажми «Подтвердить» — это окно войдёт само.",
                    "We sent a request to the devices where you are already signed in to Pickle (a phone or another computer). Open Pickle there and press “Confirm”: this window signs in by itself.",
                    "Wir haben eine Anfrage an die Geräte gesendet, auf denen du bei Pickle angemeldet bist (Handy oder ein anderer Computer). Öffne Pickle dort und drücke „Bestätigen“: Dieses Fenster meldet sich dann selbst an.",
                ),
                style = AppTypography.bodyMedium,
            )
            HelperText(
                text = app.pickByLanguage(
                    "Ждём ответа · $countdown",
                    "Waiting for an answer · $countdown",
                    "Warten auf Antwort · $countdown",
                ),
            )
            CheckboxRow(
                checked = trusted,
                onCheckedChange = { trusted = it },
                content = { HelperText(trustText) },
            )
            if (error != null) {
                AppText(
                    text = error.orEmpty(),
                    style = AppTypography.bodyMedium,
                    color = AppColors.lightRed,
                )
            }
            // Switching to code entry only flips pickedCode and clears the error; polling
            // continues in the background. The label offers the authenticator when codeEnabled is
            // set, and otherwise only a backup code.
            AppButton(
                text = if (challenge.codeEnabled) {
                    app.pickByLanguage(
                        "Ввести код из приложения",
                        "Enter the app code instead",
                        "Stattdessen App-Code eingeben",
                    )
                } else {
                    app.pickByLanguage(
                        "Ввести резервный код",
                        "Use a backup code",
                        "Backup-Code verwenden",
                    )
                },
                onClick = {
                    error = null
                    pickedCode = false
                },
                modifier = Modifier.fillMaxWidth(),
                role = DisplayRole.Secondary,
            )
        } else {
            AppText(
                text = app.pickByLanguage(
                    "Двухэтапный вход",
                    "Two-step sign-in",
                    "Zweistufige Anmeldung",
                ),
                style = AppTypography.headlineLarge,
            )
            AppText(
                text = if (challenge.codeEnabled) {
                    app.pickByLanguage(
                        "Введи код из приложения-аутентификатора или один из резервных кодов.",
                        "Enter the code from your authenticator app or one of your backup codes.",
                        "Gib den Code aus deiner Authenticator-App oder einen deiner Backup-Codes ein.",
                    )
                } else {
                    app.pickByLanguage(
                        "Введи один из резервных кодов, которые ты сохранил при включении двухэтапного входа.",
                        "Enter one of the backup codes you saved when you turned two-step sign-in on.",
                        "Gib einen der Backup-Codes ein, die du beim Einschalten gespeichert hast.",
                    )
                },
                style = AppTypography.bodyMedium,
            )
            // Shown when approval is switched on but no other signed-in device can answer and no
            // authenticator is set up, so a backup code is the only way in.
            if (!challenge.canApprove && challenge.approvalEnabled && !challenge.codeEnabled) {
                HelperText(
                    text = app.pickByLanguage(
                        "Сейчас ты не вошёл ни на одном другом устройстве, поэтому подтвердить вход некому. Нужен резервный код.",
                        "You are not signed in on any other device right now, so nobody can confirm. A backup code is needed.",
                        "Du bist gerade auf keinem anderen Gerät angemeldet, also kann niemand bestätigen. Ein Backup-Code wird benötigt.",
                    ),
                )
            }
            // Input is cut to 12 characters, and each edit clears the error. With authenticator
            // codes enabled, text that submitsByItself accepts is sent without a button press;
            // submit's own guard still applies.
            AppTextField(
                value = code,
                onValueChange = { value ->
                    code = value.take(12)
                    error = null
                    if (challenge.codeEnabled && TwoFactorRules.submitsByItself(code)) submit()
                },
                label = app.pickByLanguage("Код", "Code", "Code"),
                modifier = Modifier.fillMaxWidth(),
                placeholder = if (challenge.codeEnabled) "000000" else "abcd1234",
                onSubmit = {
                    submit()
                }
            )
            CheckboxRow(
                checked = trusted,
                onCheckedChange = { trusted = it },
                content = { FooterText(trustText) },
            )
            if (error != null) {
                AppText(
                    text = error.orEmpty(),
                    style = AppTypography.bodyMedium,
                    color = AppColors.lightRed,
                )
            }
            // Enabled mirrors submit's guard except for answered. The label switches to the
            // checking text while a request is outstanding.
            AppButton(
                text = if (submitting) {
                    app.pickByLanguage(
                        "Проверяем…",
                        "Checking…",
                        "Wird geprüft…",
                    )
                } else {
                    app.pickByLanguage(
                        "Войти",
                        "Sign in",
                        "Anmelden",
                    )
                },
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && TwoFactorRules.canSubmit(code),
            )
            // The way back to waiting uses the same rule that chose the starting mode, so it
            // appears only when approval is usable.
            if (TwoFactorMethods.startsWaiting(challenge)) {
                AppTextButton(
                    text = app.pickByLanguage(
                        "Подождать подтверждения с другого устройства",
                        "Wait for a yes from another device",
                        "Auf Bestätigung von einem anderen Gerät warten",
                    ),
                    onClick = {
                        error = null
                        pickedCode = true
                    },
                )
            }
            AppText(
                text = app.pickByLanguage(
                    "Запрос действует ещё $countdown",
                    "This sign-in stays open for $countdown",
                    "Diese Anmeldung bleibt noch $countdown offen",
                ),
                style = AppTypography.bodyMedium,
            )
        }

        // Copied into a local val so the null check smart-casts the delegated state.
        val requestedAt = recoverySent
        if (requestedAt != null) {
            HelperText(
                text = app.pickByLanguage(
                    "Запрошено отключение двухэтапного входа. После ${formatTimestamp(requestedAt)} просто войди с паролем.",
                    "Turning two-step sign-in off was requested. After ${formatTimestamp(requestedAt)}, just sign in with your password.",
                    "Das Abschalten der zweistufigen Anmeldung wurde angefordert. Melde dich nach ${formatTimestamp(requestedAt)} einfach mit deinem Passwort an.",
                ),
            )
        } else if (pickedCode) {
            AppTextButton(
                text = app.pickByLanguage(
                    "Нет доступа к другим устройствам?",
                    "No access to your other devices?",
                    "Kein Zugriff auf deine anderen Geräte?",
                ),
                onClick = { recoveryHelp = true },
            )
        } else {
            AppTextButton(
                text = app.pickByLanguage(
                    "Нет доступа к кодам?",
                    "Can't get a code?",
                    "Kein Zugriff auf Codes?",
                ),
                onClick = { recoveryHelp = true },
            )
        }
        AppTextButton(
            text = app.pickByLanguage("Отменить вход", "Cancel sign-in", "Anmeldung abbrechen"),
            onClick = { onCancelled(null) },
        )
    }

    // Drawn after the column in the same composable, so it shows on top of both modes while
    // recoveryHelp is true.
    if (recoveryHelp) {
        PkDialog(onDismiss = { recoveryHelp = false }) {
            AppText(
                text = app.pickByLanguage(
                    "Отключить двухэтапный вход?",
                    "Turn two-step sign-in off?",
                    "Zweistufige Anmeldung abschalten?",
                ),
                style = AppTypography.headlineMedium,
            )
            AppText(
                text = app.pickByLanguage(
                    "Мы напишем на почту аккаунта. Через 24 часа двухэтапный вход отключится сам, и можно будет войти только с паролем. Пока время идёт, владелец может отменить это на своём устройстве.",
                    "We will email the account address. In 24 hours two-step sign-in switches itself off and the password alone will do. Until then the owner can cancel it on their device.",
                    "Wir schreiben an die E-Mail des Kontos. In 24 Stunden schaltet sich die zweistufige Anmeldung ab, dann reicht das Passwort. Bis dahin kann der Inhaber das auf seinem Gerät abbrechen.",
                ),
                style = AppTypography.bodyMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AppButton(
                    app.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                    onClick = { recoveryHelp = false },
                    modifier = Modifier.weight(1f),
                    role = DisplayRole.Secondary,
                )
                AppButton(
                    app.pickByLanguage("Запросить", "Request", "Anfordern"),
                    onClick = {
                        requestRecovery()
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Pale mint body text, used for the waiting countdown, the no-device notice, the recovery notice
 * and the trust label in waiting mode.
 */
@Composable
private fun HelperText(text: String) {
    AppText(
        text = text,
        style = AppTypography.bodyMedium,
        color = AppColors.paleMint,
    )
}

/**
 * Same style as HelperText; used for the trust label in code mode.
 */
@Composable
private fun FooterText(text: String) {
    AppText(
        text = text,
        style = AppTypography.bodyMedium,
        color = AppColors.paleMint,
    )
}

/**
 * Maps one server outcome onto the pane's callbacks without holding its state, so both loops and
 * the launched requests can share it. SignedIn, Expired and Denied call requestSent first, which
 * ends the session. RecoveryRequested, WrongCode, Locked and Failed leave the pane open; Pending
 * does nothing.
 */
internal fun handleResult(
    onSignedIn: (AuthResponse) -> Unit,
    app: AppViewModel,
    onCancelled: (String?) -> Unit,
    requestSent: () -> Unit,
    clearCode: () -> Unit,
    setError: (String?) -> Unit,
    setRecoverySent: (String?) -> Unit,
    result: SecondFactorResult,
) {
    when (result) {
        is SecondFactorResult.SignedIn -> {
            // answered is set before control passes to the caller, so neither loop acts on this
            // challenge again.
            requestSent()
            onSignedIn(result.auth)
        }
        is SecondFactorResult.RecoveryRequested -> setRecoverySent(result.availableAt)
        is SecondFactorResult.Pending -> Unit
        is SecondFactorResult.WrongCode -> {
            // A wrong code is cleared so the next code can be typed fresh. The attempts count
            // appears only when the server supplies it.
            clearCode()
            val left = result.attemptsLeft
            setError(
                if (left != null) {
                    app.pickByLanguage(
                        "Неверный код. Осталось попыток: $left",
                        "Wrong code. Tries left: $left",
                        "Falscher Code. Verbleibende Versuche: $left",
                    )
                } else {
                    app.pickByLanguage(
                        "Неверный код",
                        "Wrong code",
                        "Falscher Code",
                    )
                },
            )
        }
        is SecondFactorResult.Locked -> {
            // The code is cleared here as well, but the pane stays open with the lockout message.
            clearCode()
            // Rounds up to whole minutes: 61 seconds gives (61+59)/60 = 2, 60 gives 1 and 0 gives
            // 0.
            val minutes = (result.retryAfterSeconds + 59) / 60
            setError(
                app.pickByLanguage(
                    "Слишком много неверных кодов. Попробуй через $minutes мин.",
                    "Too many wrong codes. Try again in $minutes min.",
                    "Zu viele falsche Codes. Versuche es in $minutes Min. erneut.",
                ),
            )
        }
        is SecondFactorResult.Expired -> {
            requestSent()
            onCancelled(
                app.pickByLanguage(
                    "Время на вход вышло. Введи пароль ещё раз.",
                    "The sign-in timed out. Enter your password again.",
                    "Die Anmeldung ist abgelaufen. Gib dein Passwort erneut ein.",
                ),
            )
        }
        is SecondFactorResult.Denied -> {
            requestSent()
            onCancelled(
                app.pickByLanguage(
                    "Вход отклонён на другом устройстве.",
                    "The sign-in was denied on another device.",
                    "Die Anmeldung wurde auf einem anderen Gerät abgelehnt.",
                ),
            )
        }
        is SecondFactorResult.Failed -> {
            setError(
                if (result.code == "network") {
                    app.pickByLanguage(
                        "Нет связи с сервером",
                        "No connection to the server",
                        "Keine Verbindung zum Server",
                    )
                } else {
                    result.message.ifBlank {
                        app.pickByLanguage(
                            "Что-то пошло не так",
                            "Something went wrong",
                            "Etwas ist schiefgelaufen",
                        )
                    }
                },
            )
        }
    }
}

/**
 * The default locale is read once, when this property is initialized. Output looks like "5 Mar,
 * 14:07" under an English locale.
 */
private val timeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.getDefault())

/**
 * Expects an ISO-8601 instant and shows it in the system time zone. Text that Instant.parse
 * rejects is returned unchanged, so the notice shows the raw value instead of failing.
 */
internal fun formatTimestamp(value: String): String =
    runCatching { timeFormatter.format(Instant.parse(value).atZone(ZoneId.systemDefault())) }
        .getOrDefault(value)
