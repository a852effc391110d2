package com.belvalor.desktop.app.moderation

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.domain.model.ReportRequest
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
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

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
