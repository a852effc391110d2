/*
 * Signs up two accounts through one AppViewModel whose session lives in a fresh temporary file,
 * then checks the saved-accounts list it builds from them. The test then switches to one account,
 * removes the other, and logs out. Most steps finish in the background, so the test polls uiState
 * or savedAccounts instead of asserting right after each call.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SavedAccountsTest : StandInTest(Dispatchers.IO) {
    private val app = AppViewModel(
        scope,
        SessionStore(Files.createTempDirectory("accounts").resolve("session.bin"), sessionCodec()),
        server.baseUrl,
    )

    private fun signUp(name: String) = runBlocking {
        val auth = app.authRepository
        auth.sendEmailCode("$name@example.com", "en")
        auth.verifyEmailCode("$name@example.com", server.log.lastEmailCode("$name@example.com")!!)
        auth.register(RegisterRequest(name, "$name@example.com", "secret12", "@$name", "a", "c", "2000-01-31", "DE", "en", true))
    }

    /**
     * Polls every 20 ms for up to 10 s and fails with the last state seen.
     */
    private fun awaitState(done: (PageState) -> Boolean): PageState {
        val end = System.currentTimeMillis() + 10_000
        while (!done(app.uiState)) {
            check(System.currentTimeMillis() < end) { "state stayed ${app.uiState}" }
            Thread.sleep(20)
        }
        return app.uiState
    }

    @Test
    fun `switch between saved accounts, remove one, and log out to the list`() {
        signUp("anna")
        signUp("ben")
        app.updateScreen()
        assertEquals(listOf("anna", "ben"), app.savedAccounts.map { it.displayName }.sorted())
        assertEquals(PageState.Accounts, app.uiState)

        app.switchAccount(app.savedAccounts.first { it.displayName == "anna" })
        assertEquals("@anna", (awaitState { it is PageState.Main } as PageState.Main).profile.username)

        app.removeAccount(app.savedAccounts.first { it.displayName == "ben" })
        // Removal is awaited rather than asserted at once.
        awaitState { app.savedAccounts.size == 1 }
        app.logout()
        awaitState { it is PageState.Accounts || it is PageState.Login }
        // After logout only anna is listed, and she has no session left.
        assertEquals(listOf(false), app.savedAccounts.map { it.hasSession })
    }
}
