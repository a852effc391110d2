package com.belvalor.desktop.app.search

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.CreateHashtagRequest
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.LoginResult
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
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class SearchJobTest {
    private val server = BackendStandIn.start()
    private val dir = Files.createTempDirectory("search")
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
                System.setProperty("pickle.dataDir", Files.createTempDirectory("search-data").toString())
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
    fun `users and hashtags are found and an opened result goes into the history`() = runBlocking {
        val boris = controller("Boris")
        val anna = controller("Anna")
        boris.container.apiClient.api.createHashtag(CreateHashtagRequest("pickles")).requireData()
        val search = anna.search
        search.clearHistory()

        search.search("bor")
        until { search.users.isNotEmpty() }
        assertEquals(listOf("@boris"), search.users.map { it.username })

        search.search("#pick")
        until { search.hashtags.isNotEmpty() }
        assertEquals(listOf("pickles"), search.hashtags.map { it.name })
        search.openHashtag("pickles")
        assertEquals(AppDestination.HashtagPostsDestination("pickles"), anna.route)
        assertEquals(listOf("#pick"), search.history)
        assertEquals(listOf("#pick"), anna.container.settingsStore.settings.searchHistory)
    }
}
