/*
 * Builds the two-factor section of the settings screen and the small input handlers its controls
 * use. twoFactorPanel reads a TwoFactorStatusResponse and picks rows from it: a loading row when
 * there is no status yet, a single "off" summary with a turn-on action when the feature is
 * disabled, and otherwise rows for status, a pending switch-off, app code, device approval, backup
 * codes, trusted devices and switching off. Every piece of mutable state is a MutableState or
 * MutableIntState passed in by the caller. The handlers here only trim input, clear errors and
 * write to those holders, then forward requests to submitSetup or submitEnable.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.auth.formatTimestamp
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorSetupResponse
import com.belvalor.shared.data.network.TwoFactorStatusResponse
import com.belvalor.desktop.ui.components.SettingRow
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no fields of its own, so every function receives the state it reads or writes as
 * parameters.
 */
object TwoFactorSettingsKt {
  // Body of the two-factor card: a loading row, the "off" summary, or the full list of options.
  @Composable
  internal fun twoFactorPanel(
    response: TwoFactorStatusResponse?,
    viewModel: AppViewModel,
    codeState: MutableState<TwoFactorScreen?>,
    scope: CoroutineScope,
    api: TwoFactorApi,
    controller: AppController,
    counter: MutableIntState,
    approvalState: MutableState<Boolean>,
    trustedState: MutableState<Boolean>,
    busyState: MutableState<TwoFactorStatusResponse?>,
    columnScope: ColumnScope
  ) {
    // A null response means the status has not arrived yet, so only a loading row is shown and no
    // action is offered.
    if (response == null) {
      SettingRow(
          viewModel.pickByLanguage("Загрузка…", "Loading…", "Laden…")
      )
    } else if (!response.enabled) {
      // When the feature is off, the subtitle and colour depend on required: yellow with the
      // mandatory note, otherwise pale mint with a description of the two methods. In both cases
      // TurnOnRow is given codeState.
      SettingRow(
          viewModel.pickByLanguage("Выключен", "Off", "Aus"),
          if (response.required) viewModel.pickByLanguage(
              "Для админов и модераторов обязателен",
              "Required for admins and moderators",
              "Pflicht für Admins und Moderatoren") else viewModel.pickByLanguage(
              "После пароля — код из приложения или подтверждение с другого устройства",
              "After the password, an app code or a yes from another device",
              "Nach dem Passwort ein App-Code oder eine Bestätigung auf einem anderen Gerät"),
          if (response.required) AppColors.lightYellow else AppColors.paleMint,
          { TurnOnRow(viewModel, codeState) }
      )
    } else {
      val title = viewModel.pickByLanguage("Включён", "On", "Aktiv")
      val enabledAt = response.enabledAt
      // When enabledAt is null, the header row gets no subtitle at all rather than a bare "Since
      // ".
      val subtitle = if (enabledAt != null)
          viewModel.pickByLanguage("С ", "Since ", "Seit ") + formatTimestamp(enabledAt)
          else null
      SettingRow(
          title,
          subtitle,
          AppColors.warningAmber
      )
      val recoveryAvailableAt = response.recoveryAvailableAt
      // A non-null recoveryAvailableAt marks a pending switch-off. Its time is formatted into the
      // warning, and CancelSetupRow gets the same scope, api, controller and counter that the
      // forget-all button receives.
      if (recoveryAvailableAt != null) {
        SettingRow(
            viewModel.pickByLanguage("Запрошено отключение", "Switch-off requested", "Abschalten angefordert"),
            viewModel.pickByLanguage(
                "Отключится " + formatTimestamp(recoveryAvailableAt) +
                    ". Если это не ты — отмени и смени пароль.",
                "Switches off at " + formatTimestamp(recoveryAvailableAt) +
                    ". If it was not you, cancel and change your password.",
                "Schaltet sich am " + formatTimestamp(recoveryAvailableAt) +
                    " ab. Warst du das nicht, brich ab und ändere dein Passwort."),
          AppColors.lightRed,
          { CancelSetupRow(viewModel, scope, api, controller, counter) }
        )
      }
      SettingRow(
          viewModel.pickByLanguage("Код из приложения", "Code from the app", "Code aus der App"),
          if (response.codeEnabled) viewModel.pickByLanguage(
              "Приложение-аутентификатор подключено",
              "The authenticator app is connected",
              "Die Authenticator-App ist verbunden") else viewModel.pickByLanguage(
              "Выключено. Включение покажет новый QR-код",
              "Off. Turning it on shows a new QR code",
              "Aus. Beim Einschalten erscheint ein neuer QR-Code")
      ) {
        // The code row and the approval row receive the same approvalState, trustedState and
        // busyState objects, so a change made through one row is seen by the other.
        CodeMethodRow(response, controller, viewModel, approvalState, trustedState,
          busyState, codeState)
      }
      SettingRow(
          viewModel.pickByLanguage("Подтверждение с другого устройства", "Confirm from another device",
              "Bestätigung auf einem anderen Gerät"),
          if (response.approvalEnabled) viewModel.pickByLanguage(
              "Новый вход ждёт «Подтвердить» на телефоне или другом компьютере",
              "A new sign-in waits for “Confirm” on a phone or another computer",
              "Eine neue Anmeldung wartet auf „Bestätigen“ am Handy oder einem anderen Computer") else viewModel.pickByLanguage(
              "Выключено: запросы не приходят, нужен код",
              "Off: no requests are sent, a code is needed",
              "Aus: Es kommen keine Anfragen, ein Code ist nötig")
      ) {
        approvalRow(response, controller, viewModel, approvalState, trustedState, busyState,
          codeState, this)
      }
      SettingRow(
          viewModel.pickByLanguage("Резервные коды", "Backup codes", "Backup-Codes"),
          viewModel.pickByLanguage(
              "Осталось ${response.backupCodesLeft} из 10",
              "${response.backupCodesLeft} of 10 left",
              "${response.backupCodesLeft} von 10 übrig")
      ) {
        createNewButton(viewModel, codeState, this)
      }
      // trustedDevices is joined by string concatenation, so its string form appears directly
      // after the colon.
      SettingRow(
          viewModel.pickByLanguage("Доверенные устройства", "Trusted devices", "Vertrauenswürdige Geräte"),
          viewModel.pickByLanguage(
              "Без кода 30 дней: " + response.trustedDevices,
              "No code for 30 days: " + response.trustedDevices,
              "Ohne Code für 30 Tage: " + response.trustedDevices)
      ) {
        forgetAllButton(viewModel, response, scope, api, controller, counter, this)
      }
      // For required accounts the switch-off row is shown without any button, so no turn-off
      // action can be reached from this panel.
      if (response.required) {
        SettingRow(
            viewModel.pickByLanguage("Отключить нельзя", "Cannot be turned off", "Kann nicht abgeschaltet werden"),
            viewModel.pickByLanguage(
                "Обязателен для админов и модераторов",
                "Required for admins and moderators",
                "Pflicht für Admins und Moderatoren")
        )
      } else {
        // The subtitle follows codeEnabled. With the app code on, it says both the password and a
        // code are needed, otherwise only the password.
        SettingRow(
            viewModel.pickByLanguage("Отключить", "Turn off", "Ausschalten"),
            if (response.codeEnabled) viewModel.pickByLanguage(
                "Нужны пароль и код",
                "Needs the password and a code",
                "Braucht Passwort und Code") else viewModel.pickByLanguage(
                "Нужен пароль",
                "Needs the password",
                "Braucht das Passwort"),
            AppColors.lightRed,
            { turnOffButton(viewModel, codeState, this) }
        )
      }
    }
  }

  // Runs the callback only while nothing has been typed and no setup is in progress.
  private fun invokeIfEmpty(
    action: () -> Unit,
    codeState: MutableState<String>,
    setupState: MutableState<TwoFactorSetupResponse?>
  ) {
    // Both checks must pass. With codeState "" and setupState null the action runs, but one typed
    // character or an existing setup response blocks it.
    if (codeState.value.isEmpty()) {
      if (setupState.value == null) {
        action.invoke()
      }
    }
  }

  /**
   * The checked argument is never read, so the flag becomes false whichever position the toggle
   * reports.
   */
  private fun resetFlag(flagState: MutableState<Boolean>, checked: Boolean) {
    flagState.value = false
  }

  /**
   * The checked argument is never read here either, so the flag always becomes true.
   */
  private fun setFlag(flagState: MutableState<Boolean>, checked: Boolean) {
    flagState.value = true
  }

  /**
   * Input is capped at 128 characters, so a 200-character paste keeps only the first 128. Clearing
   * the error removes a stale message as soon as the user edits.
   */
  internal fun onCodeChanged(codeState: MutableState<String>, errorState: MutableState<String?>, value: String) {
    codeState.value = value.take(128)
    errorState.value = null
  }

  private fun launchSetup(
    scope: CoroutineScope,
    codeState: MutableState<Boolean>,
    setupState: MutableState<TwoFactorSetupResponse?>,
    enabled: Boolean,
    api: TwoFactorApi,
    onCodes: (List<String>) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    viewModel: AppViewModel,
    inputState: MutableState<String>
  ) {
    // The arguments are passed in a different order from this function's own parameters, with
    // busyState second and setupState last, so any change to submitSetup's signature must be
    // matched here.
    submitSetup(scope, busyState, errorState, enabled, api, onCodes, codeState, inputState, viewModel, setupState)
  }

  private fun launchSetupRetry(
    scope: CoroutineScope,
    codeState: MutableState<Boolean>,
    setupState: MutableState<TwoFactorSetupResponse?>,
    enabled: Boolean,
    api: TwoFactorApi,
    onCodes: (List<String>) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    viewModel: AppViewModel,
    inputState: MutableState<String>
  ) {
    // This has the same body as launchSetup, so the first attempt and a retry send the same
    // request with the same state holders.
    submitSetup(scope, busyState, errorState, enabled, api, onCodes, codeState, inputState, viewModel, setupState)
  }

  private fun copySecret(clipboard: ClipboardManager, setup: TwoFactorSetupResponse) {
    // Spaces are stripped before copying, so a secret displayed as "ABCD EFGH" reaches the
    // clipboard as "ABCDEFGH".
    val secret = setup.secret.replace(" ", "")
    clipboard.setText(AnnotatedString(secret))
  }

  // Keeps only digits, at most six; a full code is submitted right away.
  private fun onDigitsEntered(
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    api: TwoFactorApi,
    onCodes: (List<String>) -> Unit,
    viewModel: AppViewModel,
    value: String
  ) {
    // Non-digits are dropped before the length cap. "12 34-56" becomes "123456", and a seven-digit
    // paste keeps only its first six digits.
    codeState.value = value.filter { it.isDigit() }.take(6)
    errorState.value = null
    // Only a length of exactly six triggers submission. Shorter input waits for more typing or for
    // the manual path through submitCode.
    if (codeState.value.length == 6) {
      submitEnable(scope, busyState, codeState, errorState, api, onCodes, viewModel)
    }
  }

  /**
   * This is the manual path, and it makes the same submitEnable call as the automatic submit on
   * the sixth digit.
   */
  private fun submitCode(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    api: TwoFactorApi,
    onCodes: (List<String>) -> Unit,
    viewModel: AppViewModel
  ) {
    submitEnable(scope, busyState, codeState, errorState, api, onCodes, viewModel)
  }

  /**
   * This repeats submitCode's call unchanged, so a second attempt reuses the current code and
   * error state.
   */
  private fun submitCodeAgain(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    api: TwoFactorApi,
    onCodes: (List<String>) -> Unit,
    viewModel: AppViewModel
  ) {
    submitEnable(scope, busyState, codeState, errorState, api, onCodes, viewModel)
  }
}
