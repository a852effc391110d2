package com.belvalor.desktop.app.moderation

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.ReportRequest
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class ModerationJobTest {
    private val server = BackendStandIn.start(staff = mapOf("anna" to "moderator"))
    private val dir = Files.createTempDirectory("moderation")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    companion object {
        init {
            // The program's data folder is read once per JVM, so every test here shares one.
            if (System.getProperty("pickle.dataDir") == null) {
                System.setProperty("pickle.dataDir", Files.createTempDirectory("moderation-data").toString())
            }
        }
    }

    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = runBlocking {
        val email = "${name.lowercase()}@example.com"
        val app = AppViewModel(scope, session = SessionStore(dir.resolve("$name.bin"), sessionCodec()), serverUrl = server.baseUrl)
        app.authRepository.sendEmailCode(email, "en")
        app.authRepository.verifyEmailCode(email, server.log.lastEmailCode(email)!!)
        val user = app.authRepository.register(
            RegisterRequest(name, email, "secret12", "@${name.lowercase()}", "a", "c", "2000-01-31", "DE", "en", true),
        ) as LoginResult.Success
        AppController(app, scope, user.profile)
    }

    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }

    @Test
    fun `a moderator reviews a report and a normal account is refused`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        boris.container.apiClient.api.submitReport(ReportRequest("user", anna.user.userId, listOf("spam"), "Spams"))
        assertTrue(anna.canModerate())
        assertFalse(boris.canModerate())

        boris.shop.refresh()
        until { boris.shop.errorMessage != null }
        assertNull(boris.shop.reports)

        anna.shop.refresh()
        until { anna.shop.reports != null }
        val report = anna.shop.reports!!.single()
        assertEquals("Spams" to "@boris", report.comment to report.reporterUsername)

        boris.shop.reviewReport(report, "resolved", "")
        until { !boris.shop.busy }
        assertEquals("pending", synchronized(server.store) { server.store.reports.single().status })

        anna.shop.reviewReport(report, "resolved", " Warned ")
        until { !anna.shop.busy && anna.shop.reports?.isEmpty() == true }
        val stored = synchronized(server.store) { server.store.reports.single() }
        assertEquals("resolved" to "Warned", stored.status to stored.resolutionNote)
    }
}
