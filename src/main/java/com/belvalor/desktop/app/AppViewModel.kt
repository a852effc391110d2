/*
 * Holds the desktop app's top-level state: the page shown, the saved accounts, the language, the
 * UI scale and the auto-scale flag. Each is backed by Compose mutable state, so reading it from
 * the UI recomposes on change. The session, API client, updater and auth repository are built once
 * here and shared by the navigation methods, which move the page between Boot, Login, Accounts,
 * Main, Frozen, Offline and the other pages. reload starts the flow: it shows Boot, then loads the
 * profile or falls back to the account list or login. Settings setters update local state first,
 * then persist through settingsStore.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.desktop.core.InstallHint
import com.belvalor.desktop.core.LocalSettingsData
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.AuthRepository
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.ContactNames
import com.belvalor.desktop.net.SavedAccount
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.TokenStore
import com.belvalor.desktop.app.update.AppUpdater
import com.belvalor.shared.data.network.ApiErrorLanguage
import com.belvalor.shared.data.network.LocalizedText
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.FreezeStatus
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * scope runs every coroutine launched here, including the two collectors started in init, so they
 * run until the scope is cancelled.
 */
class AppViewModel(
    private val scope: CoroutineScope,
    val session: SessionStore = SessionStore(AppDataPaths.dataDir.resolve("session.bin")),
    serverUrl: String = com.belvalor.desktop.net.ServerAddress.baseUrl("https://messenger-server.example/"),
) {

    /**
     * Loaded or created once per view model and handed to the API client as its device info.
     */
    private val deviceIdentity: DeviceIdentity = DeviceIdentity.loadOrCreate()

    val apiClient: AuthApiClient = AuthApiClient(tokenStore = session, deviceInfo = deviceIdentity, baseUrl = serverUrl)

    val updateChecker: AppUpdater =
        AppUpdater(
            scope = scope,
            client = apiClient.rawClient,
            manifestUrl = serverUrl.trimEnd('/') + "/download/windows/latest.json",
        )

    val authRepository: AuthRepository =
        AuthRepository(
            apiProvider = apiClient,
            sessionStore = session,
            trustStore = TokenStore(AppDataPaths.dataDir.resolve("trust.bin")),
        )

    /**
     * Only this class writes the page, through pState or setUiState; the UI only reads uiState.
     */
    private val _uiState = mutableStateOf<PageState>(PageState.Boot)
    val uiState: PageState
        get() = _uiState.value
    private inline var pState: PageState
        get() = _uiState.value
        set(value) { _uiState.value = value }

    private val _savedAccounts = mutableStateOf(session.getAccounts())
    val savedAccounts: List<SavedAccount>
        get() = _savedAccounts.value
    private inline var sAccounts: List<SavedAccount>
        get() = _savedAccounts.value
        set(value) { _savedAccounts.value = value }

    val settingsStore = LocalSettingsStore()

    /**
     * A saved language wins; when none is saved, the system locale's language code is passed to
     * AppLanguage.fromCode instead.
     */
    private val _language =
        mutableStateOf(
            AppLanguage.fromCode(
                InstallHint.firstNonNull(settingsStore.settings.language, Locale.getDefault().language),
            ),
        )
    val currentLanguage: AppLanguage
        get() = _language.value
    var language: AppLanguage
        get() = _language.value
        private set(value) { _language.value = value }

    private val _uiScale = mutableStateOf(settingsStore.settings.uiScalePercent)
    val uiScale: Int
        get() = _uiScale.value
    private inline var uiScaleInt: Int
        get() = _uiScale.value
        set(value) { _uiScale.value = value }

    /**
     * Comparing with false makes a missing (null) setting count as enabled.
     */
    private val _autoScale = mutableStateOf(settingsStore.settings.autoScale != false)
    val autoScaleEnabled: Boolean
        get() = _autoScale.value
    private inline var autoScaleBool: Boolean
        get() = _autoScale.value
        set(value) { _autoScale.value = value }

    /**
     * Russian and German get their own strings, and every other language gets the English one.
     */
    fun pickByLanguage(ru: String, en: String, de: String): String =
        when (currentLanguage) {
            AppLanguage.Russian -> ru
            AppLanguage.German -> de
            else -> en
        }

    init {
        // Set before any request is made, so API error texts match the UI language; changeLanguage
        // keeps the two in sync.
        ApiErrorLanguage.current = currentLanguage
        // Take the installer's tray preference while none is saved yet.
        if (settingsStore.settings.closeToTray == null) {
            val defaultCloseToTray = InstallHint.readCloseToTray()
            // A null hint leaves the setting unset, so this check runs again on the next start.
            if (defaultCloseToTray != null) {
                settingsStore.updateSettings { s -> withCloseToTray(s, defaultCloseToTray) }
            }
        }
        scope.launch {
            // The first emission is dropped, so only later values of refreshVersion send the user
            // back to the login page.
            apiClient.refreshVersion.drop(1).collect {
                showLogin()
            }
        }
        scope.launch {
            apiClient.accountFrozen.collect { frozen ->
                if (frozen && pState !is PageState.Frozen) {
                    fetchFreezeStatus()
                }
            }
        }
    }

    fun localize(text: LocalizedText): String {
        val chosen =
            when (currentLanguage) {
                AppLanguage.Russian -> text.ru
                AppLanguage.German -> text.de.ifBlank { text.en }
                else -> text.en
            }
        // The final fallback is Russian: German with blank de and en shows ru, and so does English
        // with a blank en.
        return chosen.ifBlank { text.ru }
    }

    fun changeLanguage(language: AppLanguage) {
        this.language = language
        ApiErrorLanguage.current = language
        settingsStore.updateSettings { s -> withLanguage(s, language) }
    }

    fun setAutoScale(value: Boolean) {
        autoScaleBool = value
        settingsStore.updateSettings { s -> withAutoScale(s, value) }
    }

    fun setUiScale(value: Int) {
        uiScaleInt = value
        settingsStore.updateSettings { s -> withUiScale(s, value) }
    }

    fun reconnect() {
        // The frozen flag is cleared first, so the collector can react again if the server reports
        // the account frozen later.
        apiClient.clearAccountFrozen()
        updateScreen()
    }

    fun reload() {
        updateChecker.startPeriodicCheck()
        setUiState(PageState.Boot)
        scope.launch {
            delay(900)
            // The check runs 900 ms after Boot is shown; a refresh token means a profile load,
            // otherwise the accounts or login page follows.
            if (session.hasRefreshToken()) loadProfile() else updateScreen()
        }
    }

    fun updateScreen() {
        reloadSavedAccounts()
        // With no saved accounts the login page opens with an empty email.
        setUiState(if (savedAccounts.isEmpty()) PageState.Login() else PageState.Accounts)
    }

    fun showLogin(email: String = "") {
        setUiState(PageState.Login(email))
    }

    fun showRegister() {
        setUiState(PageState.Register)
    }

    fun showBanned(banned: LoginResult.Banned) {
        setUiState(PageState.Banned(banned))
    }

    fun switchAccount(account: SavedAccount) {
        if (session.switchAccount(account.userId)) {
            setUiState(PageState.Boot)
            scope.launch { loadProfile() }
        } else {
            // A failed switch opens login prefilled with that account's email.
            showLogin(email = account.email)
        }
    }

    fun removeAccount(account: SavedAccount) {
        scope.launch {
            authRepository.signOutSavedAccount(account)
            reloadSavedAccounts()
            // The page changes only when the last account is removed; otherwise the current page
            // stays.
            if (savedAccounts.isEmpty()) setUiState(PageState.Login())
        }
    }

    fun checkFrozen(profile: UserProfile) {
        reloadSavedAccounts()
        scope.launch {
            // A failed status request counts as not frozen here, so the user reaches Main.
            // fetchFreezeStatus instead treats a failure as frozen.
            val status = runCatching { authRepository.getFreezeStatus() }.getOrNull()
            setUiState(if (status?.frozen == true) PageState.Frozen(status) else PageState.Main(profile))
        }
    }

    fun logout() {
        scope.launch {
            // Logout errors are ignored, so the local cleanup and screen update always run.
            runCatching { authRepository.logout() }
            ContactNames.reset()
            apiClient.clearAccountFrozen()
            updateScreen()
        }
    }

    private suspend fun loadProfile() {
        runCatching { authRepository.fetchCurrentUser() }
            .onSuccess { checkFrozen(it) }
            .onFailure {
                // A remaining refresh token means the session is still held, so the Offline page
                // is shown instead of login.
                if (session.hasRefreshToken()) {
                    setUiState(PageState.Offline)
                } else {
                    updateScreen()
                }
            }
    }

    suspend fun fetchFreezeStatus() {
        val status =
            runCatching { authRepository.getFreezeStatus() }.getOrNull()
                ?: FreezeStatus(frozen = true)
        setUiState(PageState.Frozen(status))
    }

    fun setUiState(value: PageState) {
        pState = value
    }

    private fun reloadSavedAccounts() {
        sAccounts = session.getAccounts()
    }

    /**
     * Each helper returns a copy of the settings with one field changed and is passed to
     * updateSettings as its transform.
     */
    private companion object {
        private fun withLanguage(s: LocalSettingsData, language: AppLanguage): LocalSettingsData =
            s.copy(language = language.code)

        private fun withAutoScale(s: LocalSettingsData, value: Boolean): LocalSettingsData =
            s.copy(autoScale = value)

        private fun withUiScale(s: LocalSettingsData, value: Int): LocalSettingsData =
            s.copy(uiScalePercent = value)

        private fun withCloseToTray(s: LocalSettingsData, value: Boolean): LocalSettingsData =
            s.copy(closeToTray = value)
    }
}
