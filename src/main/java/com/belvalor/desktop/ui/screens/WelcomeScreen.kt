package com.belvalor.desktop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.InputValidator
import com.belvalor.desktop.ui.auth.NameAvailability
import com.belvalor.desktop.ui.auth.NameCheckTask
import com.belvalor.desktop.ui.auth.ProfileSyncLambda
import com.belvalor.desktop.ui.auth.RegisterSubmitLambda
import com.belvalor.desktop.ui.auth.RegistrationStep
import com.belvalor.desktop.ui.auth.SendCodeTask
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.DefaultArtCatalog
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Registration: e-mail, its code, names, password and birth date, terms, then the default art. */
@Composable
fun WelcomeScreen(app: AppViewModel) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(RegistrationStep.Email) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val handle = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val birth = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val sentAt = remember { mutableLongStateOf(0L) }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val codeRejected = remember { mutableStateOf(false) }
    val availability = remember { mutableStateOf(NameAvailability.Idle) }
    val birthRejected = remember { mutableStateOf(false) }
    val deviceLimit = remember { mutableStateOf(false) }
    val visible = remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }
    val profile = remember {
        mutableStateOf(UserProfile("", "", "", "", avatarId = "", coverId = "", posts = 0, followers = 0, following = 0, likes = 0))
    }
    val goTo: (RegistrationStep) -> Unit = { step = it; error.value = ""; loading.value = false }
    fun launchTask(task: suspend (kotlinx.coroutines.CoroutineScope) -> Unit) {
        loading.value = true
        error.value = ""
        scope.launch { task(this) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(380.dp).verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(app.pickByLanguage("Регистрация", "Sign up", "Registrierung"), AppTypography.headlineMedium)
            message.value.takeIf { it.isNotEmpty() }?.let { AppText(it, color = AppColors.successGreen) }
            when (step) {
                RegistrationStep.Email -> {
                    AppTextField(email.value, { email.value = it }, app.pickByLanguage("Почта", "Email", "E-Mail"))
                    AppButton(app.pickByLanguage("Получить код", "Get a code", "Code erhalten"), {
                        launchTask(SendCodeTask(app, email, true, goTo, sentAt, error, loading))
                    }, Modifier.fillMaxWidth(), enabled = !loading.value && InputValidator.isValidEmail(email.value))
                }
                RegistrationStep.Code -> {
                    AppText(app.pickByLanguage("Код отправлен на ${email.value}", "The code is sent to ${email.value}", "Der Code ist an ${email.value} gesendet"))
                    AppTextField(code.value, { code.value = it; codeRejected.value = false }, app.pickByLanguage("Код", "Code", "Code"))
                    if (codeRejected.value) AppText(app.pickByLanguage("Неверный код", "Wrong code", "Falscher Code"), color = AppColors.lightRed)
                    AppButton(app.pickByLanguage("Дальше", "Next", "Weiter"), {
                        launchTask(NameCheckTask(app, email.value, code, goTo, loading, codeRejected, visible))
                    }, Modifier.fillMaxWidth(), enabled = code.value.isNotBlank())
                    AppTextButton(app.pickByLanguage("Отправить ещё раз", "Send again", "Erneut senden"), {
                        launchTask(SendCodeTask(app, email, false, goTo, sentAt, error, loading))
                    }, role = DisplayRole.Secondary)
                }
                RegistrationStep.Names -> {
                    AppTextField(name.value, { name.value = InputValidator.sanitizeInput(it) }, app.pickByLanguage("Имя", "Name", "Name"))
                    AppTextField(handle.value, { handle.value = InputValidator.normalizeHandle(it) }, app.pickByLanguage("Имя пользователя", "Username", "Benutzername"))
                    LaunchedEffect(handle.value) {
                        availability.value = NameAvailability.Idle
                        if (handle.value.isEmpty()) return@LaunchedEffect
                        if (!InputValidator.isValidUsername(handle.value)) {
                            availability.value = NameAvailability.Invalid
                            return@LaunchedEffect
                        }
                        delay(400)
                        availability.value = NameAvailability.Checking
                        availability.value = runCatching { app.authRepository.isUsernameAvailable("@" + handle.value) }
                            .map { if (it) NameAvailability.Available else NameAvailability.Taken }
                            .getOrDefault(NameAvailability.Idle)
                    }
                    when (availability.value) {
                        NameAvailability.Taken -> AppText(app.pickByLanguage("Имя занято", "The username is taken", "Der Name ist vergeben"), color = AppColors.lightRed)
                        NameAvailability.Invalid -> AppText(app.pickByLanguage("3–10 латинских букв, цифр или _", "3–10 Latin letters, digits or _", "3–10 lateinische Buchstaben, Ziffern oder _"), color = AppColors.lightRed)
                        else -> Unit
                    }
                    AppButton(app.pickByLanguage("Дальше", "Next", "Weiter"), { goTo(RegistrationStep.Password) }, Modifier.fillMaxWidth(),
                        enabled = InputValidator.isValidName(name.value) && availability.value == NameAvailability.Available)
                }
                RegistrationStep.Password -> {
                    AppTextField(password.value, { password.value = it }, app.pickByLanguage("Пароль", "Password", "Passwort"), isPassword = true,
                        supportingText = "${InputValidator.scoreStrength(password.value)}/4")
                    AppTextField(birth.value, { v -> birth.value = v.filter(Char::isDigit).take(8); birthRejected.value = false },
                        app.pickByLanguage("Дата рождения (ддммгггг)", "Birth date (ddmmyyyy)", "Geburtsdatum (ttmmjjjj)"),
                        supportingText = InputValidator.formatDate(birth.value))
                    AppTextField(region.value, { region.value = it.uppercase().take(2) }, app.pickByLanguage("Страна (код)", "Country (code)", "Land (Code)"))
                    val dateError = InputValidator.checkDate(birth.value)
                    if (birthRejected.value || (birth.value.length == 8 && dateError != null)) {
                        AppText(app.pickByLanguage("Проверь дату рождения", "Check the birth date", "Prüfe das Geburtsdatum"), color = AppColors.lightRed)
                    }
                    AppButton(app.pickByLanguage("Дальше", "Next", "Weiter"), { goTo(RegistrationStep.Terms) }, Modifier.fillMaxWidth(),
                        enabled = password.value.length >= 8 && dateError == null && region.value.length == 2)
                }
                RegistrationStep.Terms -> {
                    CheckboxRow(accepted, { accepted = it }) {
                        AppText(app.pickByLanguage("Принимаю правила", "I accept the rules", "Ich akzeptiere die Regeln"))
                    }
                    if (deviceLimit.value) {
                        AppText(app.pickByLanguage("С этого устройства создано слишком много аккаунтов", "Too many accounts were created on this device", "Auf diesem Gerät wurden zu viele Konten erstellt"), color = AppColors.lightRed)
                    }
                    AppButton(app.pickByLanguage("Создать аккаунт", "Create the account", "Konto erstellen"), {
                        launchTask(
                            RegisterSubmitLambda(
                                app, name, email, handle, birth, region, password, goTo, profile, error, loading,
                                message, availability, birthRejected, deviceLimit, visible,
                            ),
                        )
                    }, Modifier.fillMaxWidth(), enabled = accepted && !loading.value)
                }
                RegistrationStep.Style -> StyleStep(app, profile, error, loading)
            }
            if (error.value.isNotEmpty()) AppText(error.value, color = AppColors.lightRed)
            AppTextButton(app.pickByLanguage("У меня есть аккаунт", "I have an account", "Ich habe ein Konto"), { app.showLogin() }, role = DisplayRole.Secondary)
        }
    }
}

/** Picks one of the default avatars and covers for the new account, then enters the app. */
@Composable
private fun StyleStep(
    app: AppViewModel,
    profile: androidx.compose.runtime.MutableState<UserProfile>,
    error: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    var catalog by remember { mutableStateOf(DefaultArtCatalog()) }
    val avatar = remember { mutableStateOf(profile.value.avatarId) }
    val cover = remember { mutableStateOf(profile.value.coverId) }
    LaunchedEffect(Unit) { runCatching { app.authRepository.loadDefaultArt() }.onSuccess { catalog = it } }
    AppText(app.pickByLanguage("Аватар", "Avatar", "Avatar"), AppTypography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        catalog.avatars.take(6).forEach { pic ->
            AppAvatar(pic.url, pic.nameEn, if (avatar.value == pic.id) 52.dp else 40.dp, Modifier.clickable { avatar.value = pic.id })
        }
    }
    AppText(app.pickByLanguage("Обложка", "Cover", "Titelbild"), AppTypography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        catalog.covers.take(6).forEach { pic ->
            AppAvatar(pic.url, pic.nameEn, if (cover.value == pic.id) 52.dp else 40.dp, Modifier.clickable { cover.value = pic.id })
        }
    }
    AppButton(app.pickByLanguage("Готово", "Done", "Fertig"), {
        loading.value = true
        scope.launch { ProfileSyncLambda(app, avatar, profile, cover, error, loading)(this) }
    }, Modifier.fillMaxWidth(), enabled = !loading.value)
}
