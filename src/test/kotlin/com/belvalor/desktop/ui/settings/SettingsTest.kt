/*
 * Drives the settings screen's actions against the `server` and `scope` that StandInTest supplies,
 * then checks the result both in local state and on the server. Most tests call an action directly
 * with `mutableStateOf` holders and read those holders afterwards. The rest render
 * `SettingsScreen` or `SetupDialog` off-screen and drive them with `click` and `type`. Each
 * account usually comes from `signUp` or `signedUpController`, and a second `app(home)` on another
 * temp directory acts as another device for the same account. The settings file under
 * `AppDataPaths.dataDir` is shared by the whole JVM, so any test that changes it puts the old
 * values back.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.use
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.PageState
import com.belvalor.desktop.app.click
import com.belvalor.desktop.app.notifications.NotificationHelper
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.type
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.AccountDevice
import com.belvalor.shared.data.network.DiscordWebhookSettings
import com.belvalor.shared.data.network.KickStatus
import com.belvalor.shared.data.network.SteamStatus
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.SecurityEvent
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.domain.model.UserSuggestion
import com.belvalor.desktop.ui.auth.onApprove
import com.belvalor.shared.data.network.SecondFactorResult
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorCall
import com.belvalor.shared.data.network.TwoFactorSetupResponse
import com.belvalor.shared.data.network.TwoFactorStatusResponse
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.LoginResult
import java.nio.file.Files
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.NotificationRecord
import stubs.backend.Secrets

class SettingsTest : StandInTest(Dispatchers.IO) {
    /**
     * Under JUnit's default per-method lifecycle, every test gets a fresh directory and so starts
     * with no saved session.
     */
    private val dir = Files.createTempDirectory("settings")

    /**
     * The session lives in `home/session.bin`, so passing a different temp directory gives an
     * independent session with its own sign-in, as a second device would have.
     */
    private fun app(home: Path = dir) = AppViewModel(scope, SessionStore(home.resolve("session.bin"), sessionCodec()), server.baseUrl)

    /**
     * Follows the server's sign-up order: request an email code, verify it, then register. The
     * cast to `LoginResult.Success` throws if registration returns any other result, which fails
     * the calling test at once.
     */
    private suspend fun signUp(app: AppViewModel): AppController {
        val auth = app.authRepository
        auth.sendEmailCode("anna@example.com", "en")
        // The code is read back from the server's log, and `!!` fails the test if no code was sent
        // to that address.
        auth.verifyEmailCode("anna@example.com", server.log.lastEmailCode("anna@example.com")!!)
        val user = auth.register(
            RegisterRequest("Anna", "anna@example.com", "secret12", "@anna", "a", "c", "2000-01-31", "DE", "en", true),
        ) as LoginResult.Success
        return AppController(app, scope, user.profile)
    }

    @Test
    fun `a changed app setting is found after a restart`() {
        val app = app()
        app.changeLanguage(AppLanguage.German)
        app.setUiScale(125)
        app.settingsStore.updateSettings { it.copy(closeToTray = false, recordingFolder = "/tmp/rec") }

        // A fresh store reading the file shows that the values reached disk and are not only held
        // in memory.
        val saved = LocalSettingsStore(AppDataPaths.dataDir.resolve("settings.json")).settings
        assertEquals(listOf("de", 125, false, "/tmp/rec"), listOf(saved.language, saved.uiScalePercent, saved.closeToTray, saved.recordingFolder))
        // A new `AppViewModel` stands for the restart and has to pick German up from the file.
        assertEquals(AppLanguage.German, app().language)
        // The settings file is shared by the JVM's tests.
        app.changeLanguage(AppLanguage.English)
    }

    @Test
    fun `change password after checking the current one`() = runBlocking {
        val app = app()
        val auth = app.authRepository
        val controller = signUp(app)
        val error = mutableStateOf("")
        // `busy` starts as true, so the later `assertFalse(busy.value)` shows that the coroutine
        // cleared it.
        val busy = mutableStateOf(true)
        fun change(current: String) = PasswordChangeCoroutine(
            app.apiClient.api, mutableStateOf(current), mutableStateOf("newsecret34"), controller, app, {}, error, busy,
        )

        change("wrong").runSuspend(scope)
        assertTrue(error.value.isNotEmpty())
        // The error is reset so that the next check reflects only the second attempt.
        error.value = ""
        change("secret12").runSuspend(scope)
        assertEquals("", error.value)
        assertFalse(busy.value)

        // Signing in again after logout proves the change reached the server: the old password is
        // refused and the new one accepted.
        auth.logout()
        assertTrue(auth.login("anna@example.com", "secret12", stayLoggedIn = false) is LoginResult.InvalidCredentials)
        assertTrue(auth.login("anna@example.com", "newsecret34", stayLoggedIn = false) is LoginResult.Success)
    }

    @Test
    fun `personal data is saved to the account, a birth date in the future is refused`() = runBlocking {
        val app = app()
        val controller = signUp(app)
        val error = mutableStateOf("")
        var saved = 0
        // Each successful save runs the callback, which counts up `saved`.
        fun save(birthDate: String) = UpdatePersonalDataTask(app, mutableStateOf(birthDate), mutableStateOf("FR"), controller, { saved++ }, error)

        // A year of 2999 lies in the future, so the task sets an error and leaves both the
        // registered birth date and the counter untouched.
        save("2999-01-01").launch(scope)
        assertTrue(error.value.isNotEmpty())
        assertEquals("2000-01-31" to 0, controller.user.birthDate to saved)
        error.value = ""
        save("1999-05-04").launch(scope)
        assertEquals("" to 1, error.value to saved)
        assertEquals("1999-05-04" to "FR", controller.user.birthDate to controller.user.countryCode)
        // Fetching the user again confirms that the server stored the country, not only
        // `controller.user`.
        assertEquals("FR", app.authRepository.fetchCurrentUser().countryCode)
    }

    @Test
    fun `the devices list shows each session and sign out of others leaves only this one`() = runBlocking {
        val app = app()
        val controller = signUp(app)
        // A login from a second home directory adds a second session for Anna.
        app(Files.createTempDirectory("other")).authRepository.login("anna@example.com", "secret12", stayLoggedIn = false)
        val devices = mutableStateOf(emptyList<AccountDevice>())
        LoadDevicesAction(app.apiClient.api, devices).runSuspend(scope)
        // Sorting removes any dependence on list order, since `false` sorts before `true`: one
        // other device plus the current one.
        assertEquals(listOf(false, true), devices.value.map { it.current }.sorted())

        val reloadKey = mutableIntStateOf(0)
        // Signing out the others bumps `reloadKey` once, from 0 to 1, and the reload then finds
        // only the current session.
        SignOutOthersAction(app.apiClient.api, controller, app, reloadKey).runSuspend(scope)
        LoadDevicesAction(app.apiClient.api, devices).runSuspend(scope)
        assertEquals(1 to listOf(true), reloadKey.intValue to devices.value.map { it.current })
    }

    @Test
    fun `the Security pane opens on a machine whose locale names no country`() {
        val locale = Locale.getDefault()
        // `Locale.ROOT` has an empty country, and the expected device country at the end is the
        // empty string.
        Locale.setDefault(Locale.ROOT)
        try {
            val controller = signedUpController(server, scope, "Anna")
            ImageComposeScene(900, 2000) { SettingsScreen(controller, SettingsSection.Privacy) }.use { scene ->
                repeat(10) { scene.render(it * 100_000_000L); Thread.sleep(100) }
            }
            val devices = mutableStateOf(emptyList<AccountDevice>())
            runBlocking { LoadDevicesAction(controller.container.apiClient.api, devices).runSuspend(scope) }
            assertEquals(listOf(""), devices.value.map { it.country })
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails.
            Locale.setDefault(locale)
        }
    }

    /** Turns two-step sign-in on with an app code over the secret setup hands out; returns that secret. */
    private suspend fun turnOnAppCode(app: AppViewModel): ByteArray {
        val api = TwoFactorApi(app.apiClient.api)
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val setup = mutableStateOf<TwoFactorSetupResponse?>(null)
        val codes = mutableStateOf(emptyList<String>())
        // Only the account password is filled in here, and setup hands back the secret that the
        // app code is made from.
        submitSetup(scope, busy, error, false, api, { codes.value = it }, mutableStateOf(false), mutableStateOf("secret12"), app, setup)
        // Polls every 20 ms until the setup or an error arrives; `withTimeout` throws after 10 s.
        withTimeout(10_000) { while (setup.value == null && error.value == null) delay(20) }

        // Base32-decodes the secret by writing each character's alphabet index as five bits. For
        // example, "AB" becomes 00000 and 00001, which gives "0000000001".
        val bits = setup.value!!.secret.toList().joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }
        // Only whole 8-bit groups become bytes, so trailing bits are dropped: "0000000001" yields
        // the single byte 0.
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // A TOTP code is computed for the current 30-second step; at epoch second 95 the step is
        // 3.
        submitEnable(scope, busy, mutableStateOf(Secrets.totp(key, Instant.now().epochSecond / 30)), error, api, { codes.value = it }, app)
        withTimeout(10_000) { while (codes.value.isEmpty() && error.value == null) delay(20) }
        // Turning the feature on hands out exactly ten backup codes and no error.
        assertEquals(null to 10, error.value to codes.value.size)
        return key
    }

    @Test
    fun `two-step sign-in turns on with an app code, then sign-in asks for the second factor`() = runBlocking {
        val app = app()
        signUp(app)
        turnOnAppCode(app)

        app.authRepository.logout()
        val login = app.authRepository.login("anna@example.com", "secret12", stayLoggedIn = false)
        // The sign-in now stops at a challenge that offers the app code as its second factor.
        assertTrue((login as LoginResult.TwoFactorRequired).challenge.codeEnabled)
    }

    @Test
    fun `forget devices drops the trusted ones and cancel stops a pending switch-off`() = runBlocking {
        val app = app()
        val controller = signUp(app)
        val key = turnOnAppCode(app)
        val otherApp = app(Files.createTempDirectory("other"))
        // The other device's password sign-in stops at the challenge because two-step sign-in is
        // on.
        val challenge = (otherApp.authRepository.login("anna@example.com", "secret12", stayLoggedIn = false) as LoginResult.TwoFactorRequired).challenge
        val other = TwoFactorApi(otherApp.apiClient.api)
        // Requesting recovery starts the pending switch-off, so `recoveryAvailableAt` becomes set.
        other.requestRecovery(challenge)
        // Passing the app code with `trust = true` makes the other device trusted, giving a
        // trusted count of 1.
        other.verify(challenge, Secrets.totp(key, Instant.now().epochSecond / 30), trust = true)
        val api = TwoFactorApi(app.apiClient.api)
        // `status()` blocks on the call, and the cast fails the test if the call did not return
        // `Ok`.
        fun status() = runBlocking { (api.status() as TwoFactorCall.Ok).value }
        assertEquals(1 to true, status().trustedDevices to (status().recoveryAvailableAt != null))

        val reload = mutableIntStateOf(0)
        // Each of the two coroutines bumps `reload` once, hence 2. Afterwards no device is trusted
        // and no switch-off is pending.
        ForgetDevicesCoroutine(api, controller, reload, app).runSuspend(scope)
        CancelRecoveryCoroutine(api, controller, reload, app).runSuspend(scope)
        assertEquals(Triple(2, 0, null), Triple(reload.intValue, status().trustedDevices, status().recoveryAvailableAt))
    }

    @Test
    fun `a Discord webhook is saved, tested on this machine and deleted`() = runBlocking {
        val controller = signedUpController(server, scope, "Dora")
        val api = controller.container.apiClient.api
        val webhook = mutableStateOf(DiscordWebhookSettings())
        DiscordWebhookUrlSaver(api, mutableStateOf("https://discord.com/api/webhooks/123/abc-DEF"))()
        // Sending the test message leaves a line in the server log naming the URL and sets
        // `lastSentAt`.
        DiscordWebhookTester(api, controller, controller.container)()
        DiscordWebhookLoader(api, webhook)()
        // The hint is an ellipsis plus the URL's last six characters: "abc-DEF" ends in "bc-DEF".
        assertEquals(listOf(true, "…bc-DEF"), listOf(webhook.value.configured, webhook.value.webhookHint))
        assertTrue(webhook.value.lastSentAt != null && server.log.lines().any { "recorded for https://discord.com/api/webhooks/123/abc-DEF" in it })

        // After deleting, a fresh load reports the webhook as not configured.
        DiscordWebhookDeleter(api)()
        DiscordWebhookLoader(api, webhook)()
        assertFalse(webhook.value.configured)
    }

    @Test
    fun `Kick and Steam connect in the browser, then their status shows the account`() = runBlocking {
        val api = signedUpController(server, scope, "Kira").container.apiClient.api
        // Opens each URI with a plain HTTP GET and discards the body, so the connect flow
        // completes without a real browser.
        val browser = object : UriHandler {
            override fun openUri(uri: String) {
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(uri)).build(), HttpResponse.BodyHandlers.discarding())
            }
        }
        val kick = mutableStateOf<KickStatus?>(null)
        val steam = mutableStateOf<SteamStatus?>(null)
        KickAuthLauncher(browser, api)()
        SteamAuthLauncher(browser, api)()
        // Each call fills its status holder, which is read only after both launchers have
        // finished.
        runSuspend(api, kick)
        runSuspend(api, steam)
        assertEquals(listOf(true, "@kira", true, "@kira"), listOf(kick.value?.connected, kick.value?.username, steam.value?.connected, steam.value?.personaName))
    }

    @Test
    fun `a notification kind switched off raises no desktop alert`() = runBlocking {
        val nina = signedUpController(server, scope, "Nina")
        val boris = signedUpController(server, scope, "Boris")
        // Adds a notification for Nina straight into the server's store, under the store's lock
        // because the server reads it from other threads.
        fun note(type: String, category: String, actorId: String) = synchronized(server.store) {
            server.store.notifications += NotificationRecord(server.store.nextId(), nina.user.userId, type, category, null, actorId, emptyMap(), Instant.now())
        }
        val titles = mutableListOf<String>()
        nina.notifications.onNotify = { title, _ -> titles += title }
        // Marks Nina's app as hidden to the tray before the notifications arrive.
        nina.onHiddenToTray()
        note("post_like", "likes", boris.user.userId)
        nina.notifications.onResume()
        // Waits until the like is counted as unread before the notification kinds are changed.
        withTimeout(10_000) { while (nina.notifications.unreadCount != 1) delay(20) }

        val shown = mutableStateOf(NotificationHelper.categories.toSet())
        // Switching "follows" off removes it from `shown`, so "all categories minus shown" is
        // exactly {"follows"}.
        SettingToggleListener("follows", shown)(false)
        nina.container.settingsStore.updateSettings { it.copy(disabledNotificationKinds = NotificationHelper.categories.toSet() - shown.value) }
        try {
            note("user_follow", "follows", boris.user.userId)
            note("friend_request", "friend_requests", nina.user.userId)
            nina.notifications.onResume()
            withTimeout(10_000) { while (titles.isEmpty()) delay(20) }
            // Over the whole test the only alert expected is the friend request, whose actor is
            // Nina herself. The follow raises none.
            assertEquals(listOf("Nina"), titles)
        } finally {
            // Clears the switched-off kinds again, because the settings file is shared.
            nina.container.settingsStore.updateSettings { it.copy(disabledNotificationKinds = null) }
        }
    }

    @Test
    fun `the security log lists the account's sign-ins, newest first`() = runBlocking {
        val app = app()
        signUp(app)
        // The second device's sign-in gives two sign-in events in total.
        app(Files.createTempDirectory("other")).authRepository.login("anna@example.com", "secret12", stayLoggedIn = false)
        val events = mutableStateOf(emptyList<SecurityEvent>())
        LoadSecurityLogAction(app.apiClient.api, events).runSuspend(scope)
        assertEquals(listOf("sign_in", "sign_in"), events.value.map { it.kind })
        // Newest first means that ids fall along the list.
        assertTrue(events.value[0].id > events.value[1].id)
    }

    @Test
    fun `a blocked user is listed until unblocked`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        val api = anna.container.apiClient.api
        api.blockUser(boris.user.userId).requireSuccess()
        val blocked = mutableStateOf(emptyList<UserSuggestion>())
        LoadBlockedUsersAction(api, blocked).runSuspend(scope)
        assertEquals(listOf("@boris"), blocked.value.map { it.username })

        unblockUser(api, blocked.value.single(), blocked, anna, anna.container)
        // Unblocking removes the user from the local list at once, and the reload afterwards
        // confirms the server agrees.
        assertEquals(emptyList<UserSuggestion>(), blocked.value)
        LoadBlockedUsersAction(api, blocked).runSuspend(scope)
        assertEquals(emptyList<UserSuggestion>(), blocked.value)
    }

    @Test
    fun `a sign-in on another device waits until this device approves it`() = runBlocking {
        val app = app()
        signUp(app)
        val api = TwoFactorApi(app.apiClient.api)
        val codes = mutableStateOf(emptyList<String>())
        // Differs from `turnOnAppCode` only in the holder set to true. Here backup codes arrive
        // without any app code being entered.
        submitSetup(scope, mutableStateOf(false), mutableStateOf(null), false, api, { codes.value = it }, mutableStateOf(true), mutableStateOf("secret12"), app, mutableStateOf(null))
        withTimeout(10_000) { while (codes.value.isEmpty()) delay(20) }

        val other = app(Files.createTempDirectory("other"))
        val challenge = (other.authRepository.login("anna@example.com", "secret12", stayLoggedIn = false) as LoginResult.TwoFactorRequired).challenge
        val otherApi = TwoFactorApi(other.apiClient.api)
        // Until this device answers, the other device's poll stays pending.
        assertEquals(SecondFactorResult.Pending, otherApi.poll(challenge, trust = false))
        val requests = mutableStateOf((api.loginRequests() as TwoFactorCall.Ok).value)
        val request = requests.value.single()
        onApprove(scope, mutableStateOf(false), api, request, requests, mutableStateOf(false))
        // Approving removes the request from the listed requests, after which the other device's
        // poll signs it in.
        withTimeout(10_000) { while (requests.value.isNotEmpty()) delay(20) }
        assertTrue(otherApi.poll(challenge, trust = false) is SecondFactorResult.SignedIn)

        // An answer the server refuses, here to a request already answered, leaves the request listed.
        val stale = mutableStateOf(listOf(request))
        val busy = mutableStateOf(false)
        onApprove(scope, busy, api, request, stale, mutableStateOf(false))
        // `busy` going back to false marks the end of the refused answer.
        withTimeout(10_000) { while (busy.value) delay(20) }
        assertEquals(listOf(request), stale.value)
    }

    @Test
    fun `switching a two-step method opens the step it needs and never leaves none on`() {
        val controller = signedUpController(server, scope, "Mia")
        val status = mutableStateOf<TwoFactorStatusResponse?>(TwoFactorStatusResponse(enabled = true, codeEnabled = false, approvalEnabled = true))
        val approval = mutableStateOf(true)
        val code = mutableStateOf(false)
        val step = mutableStateOf<TwoFactorScreen?>(null)
        // Asking for the app code when status shows it off opens the AddApp step first. Both
        // holders end up true.
        applyMethods(controller, controller.container, approval, code, status, step, true, true)
        assertEquals(Triple(TwoFactorScreen.AddApp, true, true), Triple(step.value, code.value, approval.value))

        step.value = null
        // With status still showing the code off, turning approval off would leave no method on,
        // so nothing changes.
        toggleApproval(status.value!!, controller, controller.container, approval, code, status, step, false)
        assertEquals(Triple(null, true, true), Triple(step.value, code.value, approval.value))
        // Once status shows the code on, turning approval off is allowed and returns to the
        // Methods step.
        status.value = status.value!!.copy(codeEnabled = true)
        toggleApproval(status.value!!, controller, controller.container, approval, code, status, step, false)
        assertEquals(Triple(TwoFactorScreen.Methods, true, false), Triple(step.value, code.value, approval.value))
    }

    /** [controller]'s settings screen on [pane], in English, drawn off-screen for [block]. */
    private fun settingsScene(controller: AppController, pane: SettingsSection, block: (ImageComposeScene) -> Unit) {
        // Clicks and text checks match English labels, so the language is forced first.
        controller.container.changeLanguage(AppLanguage.English)
        // One render before `block` makes the screen's nodes exist for `click` and `type`.
        ImageComposeScene(1200, 900) { SettingsScreen(controller, pane) }.use { scene -> scene.render(); block(scene) }
    }

    @Test
    fun `sign-out in the Account pane ends the session and opens the saved accounts`() {
        val sam = signedUpController(server, scope, "Sam")
        settingsScene(sam, SettingsSection.Account) { scene ->
            scene.click("Sign out")
            // Renders repeatedly until the app switches to the saved-accounts page.
            waitFor("the saved accounts") { scene.render(); sam.container.uiState == PageState.Accounts }
        }
        // The signed-out account stays saved while its refresh token is dropped, and the server
        // holds no session for the user any more.
        assertEquals(listOf("@sam"), sam.container.savedAccounts.map { it.username })
        assertFalse(sam.container.session.hasRefreshToken())
        assertTrue(synchronized(server.store) { server.store.sessions.values.none { it.userId == sam.user.userId } })
    }

    @Test
    fun `the Minecraft pane keeps both launcher paths in the app settings, and Builder has no chip`() {
        val max = signedUpController(server, scope, "Max")
        val store = max.container.settingsStore
        try {
            settingsScene(max, SettingsSection.Minecraft) { scene ->
                assertFalse("Builder" in scene.texts())
                // The first and second text fields take the launcher path and the Java path, in
                // that order.
                scene.type(0, "/opt/minecraft/launcher")
                scene.type(1, "/usr/lib/jvm/bin/java")
                // A last render lets the typed text reach the settings store before the scene
                // closes.
                scene.render()
            }
            assertEquals("/opt/minecraft/launcher" to "/usr/lib/jvm/bin/java", store.settings.minecraftLauncher to store.settings.javaLauncher)
            // The session manager reads the launcher path back from the same settings.
            assertEquals("/opt/minecraft/launcher", max.sessionManager.getMinecraftLauncherPath())
        } finally {
            // Clears both paths because the settings file is shared.
            store.updateSettings { it.copy(minecraftLauncher = null, javaLauncher = null) }
        }
    }

    @Test
    fun `a refused webhook URL shows the stand-in's reason`() {
        val wes = signedUpController(server, scope, "Wes")
        settingsScene(wes, SettingsSection.Connected) { scene ->
            scene.type(0, "https://example.com/hook")
            scene.render()
            scene.click("Save")
            // Renders until the refusal shows up as a toast.
            waitFor("the toast") { scene.render(); wes.toast != null }
        }
        assertEquals("This is not a Discord webhook URL", wes.toast)
    }

    @Test
    fun `two-step setup sends the app code from Turn on, hands back the backup codes and leaves approval off`() {
        val tia = signedUpController(server, scope, "Tia")
        val app = tia.container
        app.changeLanguage(AppLanguage.English)
        val api = TwoFactorApi(app.apiClient.api)
        val codes = mutableStateOf(emptyList<String>())
        fun status() = runBlocking { (api.status() as TwoFactorCall.Ok).value }
        ImageComposeScene(600, 800) { SetupDialog(false, {}, app, true, api) { codes.value = it } }.use { scene ->
            scene.render()
            scene.type(0, "secret12")
            scene.render()
            scene.click("Next")
            // Reads the user's pending TOTP secret from the server's store instead of from the
            // screen.
            val secret = synchronized(server.store) { server.store.users.single { it.username == "@tia" } }
            // The key is on screen once "Copy the key" appears.
            waitFor("the app secret") { scene.render(); "Copy the key" in scene.texts() }
            scene.type(0, Secrets.totp(secret.pendingTotpSecret!!, Instant.now().epochSecond / 30))
            repeat(3) { scene.render() }
            // Entering the code alone does not switch the feature on before "Turn on" is pressed.
            assertFalse(status().enabled)
            scene.click("Turn on")
            waitFor("the backup codes") { scene.render(); codes.value.isNotEmpty() }
        }
        assertEquals(10, codes.value.size)
        // The setup leaves the app code on and approval off.
        assertEquals(Triple(true, true, false), status().let { Triple(it.enabled, it.codeEnabled, it.approvalEnabled) })
    }
}
