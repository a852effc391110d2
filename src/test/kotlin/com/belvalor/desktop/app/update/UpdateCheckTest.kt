/*
 * Starts its own backend and coroutine scope instead of using the shared test base, signs up one
 * account and runs the update check. With no update key present, the checker reports NoChannel and
 * requires no update, and the scope and server are torn down at the end.
 */
package com.belvalor.desktop.app.update

import com.belvalor.desktop.app.signedUpController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class UpdateCheckTest {
    @Test
    fun `checking for updates reports no channel where no update key ships`() = runBlocking {
        val server = BackendStandIn.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val updater = signedUpController(server, scope, "Anna").container.updateChecker
        updater.checkForUpdate()
        assertEquals(UpdateState.NoChannel, updater.state)
        assertFalse(updater.isUpdateRequired)
        scope.cancel()
        server.stop()
    }
}
