package com.belvalor.desktop.app

import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import stubs.backend.BackendStandIn

/** A test against its own stand-in (with [staff] roles) and a scope on [context], both stopped after each test. */
abstract class StandInTest(context: CoroutineContext = EmptyCoroutineContext, staff: Map<String, String> = emptyMap()) {
    protected val server = BackendStandIn.start(staff = staff)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines.
     */
    protected val scope = CoroutineScope(SupervisorJob() + context)

    @AfterEach
    fun stop() {
        // The scope is cancelled before the server stops, so the test's coroutines end before it
        // goes away.
        scope.cancel()
        server.stop()
    }
}

/** A controller for a new account [name] signed up on [server], built as the program builds it. */
fun signedUpController(server: BackendStandIn, scope: CoroutineScope, name: String): AppController {
    // Every controller gets its own folder, so several accounts in one test do not share a session
    // file.
    val dir = Files.createTempDirectory(name)
    val app = AppViewModel(scope, session = SessionStore(dir.resolve("session.bin"), sessionCodec()), serverUrl = server.baseUrl)
    val email = "${name.lowercase()}@example.com"
    val profile = runBlocking {
        app.authRepository.sendEmailCode(email, "en")
        app.authRepository.verifyEmailCode(email, server.log.lastEmailCode(email)!!)
        app.authRepository.register(RegisterRequest(name, email, "secret12", "@${name.lowercase()}", "a", "c", "2000-01-31", "DE", "en", true))
        app.authRepository.fetchCurrentUser()
    }
    return AppController(app, scope, profile)
}

/** Polls [done] every 20 ms until it holds, failing after [millis] with what was awaited. */
fun waitFor(what: String, millis: Long = 20_000, done: () -> Boolean) {
    // With the default 20 s, a condition that is still false after 20 s fails with "timed out
    // waiting for" followed by the text in what.
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Suspends until [condition] holds, polling every 20 ms for at most 10 s. */
suspend fun until(condition: suspend () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }
