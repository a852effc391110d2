package com.belvalor.desktop.net

import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.domain.model.LoginResult
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class AuthRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own server, which
     * AfterEach stops.
     */
    private val server = BackendStandIn.start()
    private val dir = Files.createTempDirectory("auth")

    @AfterEach
    fun stop() = server.stop()

    /**
     * Returns the repository together with its SessionStore so the test can inspect what was
     * stored.
     */
    private fun repository(): Pair<AuthRepository, SessionStore> {
        val session = SessionStore(dir.resolve("session.bin"), sessionCodec())
        val client = AuthApiClient(session, DeviceIdentity.loadOrCreate(dir), server.baseUrl)
        return AuthRepository(client, session, TokenStore(dir.resolve("trust.bin"), sessionCodec())) to session
    }

    @Test
    fun `sign up, a wrong password counts tries, sign in keeps the session across a restart`() = runBlocking {
        val (auth, _) = repository()
        auth.sendEmailCode("Anna@Example.com", "en")
        auth.verifyEmailCode("anna@example.com", server.log.lastEmailCode("anna@example.com")!!)
        val signedUp = auth.register(
            RegisterRequest("Anna", "anna@example.com", "secret12", "@anna", "a", "c", "2000-01-31", "DE", "en", true),
        )
        assertTrue(signedUp is LoginResult.Success)
        auth.logout()

        val wrong = auth.login("anna@example.com", "nope", stayLoggedIn = true) as LoginResult.InvalidCredentials
        // One attempt used out of five.
        assertEquals(1 to 5, wrong.attempts to wrong.maxAttempts)
        // The email's case does not matter for login.
        val success = auth.login("ANNA@example.com", "secret12", stayLoggedIn = true) as LoginResult.Success
        assertEquals("@anna", success.profile.username)

        // A new store over the same file, as at the next start, finds the signed-in account.
        val (restarted, session) = repository()
        // The refresh token was written to session.bin and is read back by the new store.
        assertTrue(session.hasRefreshToken())
        assertEquals(listOf("anna@example.com"), session.getAccounts().map { it.email })
        assertEquals("@anna", restarted.fetchCurrentUser().username)
    }
}
