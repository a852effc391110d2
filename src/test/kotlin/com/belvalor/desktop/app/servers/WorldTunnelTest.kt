package com.belvalor.desktop.app.servers

import com.belvalor.desktop.app.signedUpController
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

/**
 * Hosting and joining worlds through the stand-in's tunnel. The host's LAN probe broadcasts and
 * the Java relay joins a multicast group, so the scenario runs in a child JVM inside a network
 * namespace that has only `lo` (`unshare -rn`); where no such namespace can be made it is skipped.
 */
class WorldTunnelTest {
    @Test
    fun `worlds are hosted and joined with and without a password, and the tunnel carries a game's traffic`() {
        assumeTrue(runCatching { ProcessBuilder("unshare", "-rn", "true").start().waitFor() == 0 }.getOrDefault(false), "no network namespace here")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val setup = "PATH=\$PATH:/usr/sbin:/sbin; ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec \"\$@\""
        val process = ProcessBuilder(
            "unshare", "-rn", "sh", "-c", setup, "sh", java, "-Djava.net.preferIPv4Stack=true", "-Djava.awt.headless=true",
            "-Dpickle.dataDir=${Files.createTempDirectory("world-tunnel")}", "-cp", classPath, WorldTunnelScenario::class.java.name,
        ).redirectErrorStream(true).start()
        val output = StringBuilder()
        val reader = thread { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }
        val finished = process.waitFor(120, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        reader.join(5_000)
        assertEquals(0, if (finished) process.exitValue() else -1, output.lines().filterNot { it.startsWith("[stand-in") }.joinToString("\n"))
    }
}

/** The scenario, run inside the namespace: a Java world with a password, then a Bedrock world without one. */
object WorldTunnelScenario {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; relay log: ${com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics.snapshot()}" }
            Thread.sleep(50)
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = BackendStandIn.start()
        val status = runCatching { javaWorld(server); bedrockWorld(server) }
        status.exceptionOrNull()?.printStackTrace()
        server.stop()
        exitProcess(if (status.isSuccess) 0 else 1)
    }

    /** The game at the host's end: a TCP echo server that announces itself as a Java LAN world. */
    private fun javaGame(): ServerSocket {
        val game = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (true) { val socket = game.accept(); thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } } } }
        thread(isDaemon = true) {
            MulticastSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { socket ->
                socket.timeToLive = 0
                val bytes = MotdCodec.format("Anna - Castle", game.localPort).toByteArray()
                while (true) { socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("224.0.2.60"), 4445)); Thread.sleep(300) }
            }
        }
        return game
    }

    private fun javaWorld(server: BackendStandIn) {
        javaGame()
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        var opened: String? = "pending"
        anna.sessionManager.openWorld(OpenMinecraftWorldRequest("Castle", version = "1.21", edition = "java", password = "pw")) { opened = it }
        until("the host's relay and the world's announcement") { opened == null && anna.sessionManager.activeSession?.status?.worldFound == true }
        // The session card's diagnostics log tells how the relay is doing.
        check("Java relay connected role=host" in anna.sessionManager.getDiagnostics()) { anna.sessionManager.getDiagnostics() }

        // The world is listed to others once the host's heartbeat reports the game ready.
        var polls = 0
        until("the world listed for a guest") { if (polls++ % 10 == 0) ben.streams.refreshAll(); ben.streams.servers.any { it.name == "Castle" } }
        val world = (ben.streams.servers.first { it.name == "Castle" } as ServerEntry.Local).world
        val session = ben.sessionManager
        session.joinWorld(world)
        until("the password prompt") { session.joinState != null && !session.busy }
        session.joinWorld(world, "nope")
        until("the wrong password's message") { session.joinState?.error != null && !session.busy }
        session.joinWorld(world, "pw")
        until("the guest's relay") { session.activeSession?.status?.connected == true && session.joinState == null }
        until("the host counting the guest") { anna.sessionManager.activeSession?.status?.guests == 1 }

        // The guest's game connects to the guest's relay port and is answered by the host's game.
        Socket(InetAddress.getLoopbackAddress(), session.activeSession!!.status.port).use { socket ->
            socket.getOutputStream().write("hello through the tunnel\n".toByteArray())
            assertEquals("hello through the tunnel", socket.getInputStream().bufferedReader().readLine())
        }
        anna.sessionManager.closeWorld()
        until("the guest told the world closed") { session.activeSession == null }
        assertEquals("The world is no longer available. Join again from the list.", ben.toast)
    }

    private fun bedrockWorld(server: BackendStandIn) {
        val cleo = signedUpController(server, scope, "Cleo")
        val dan = signedUpController(server, scope, "Dan")
        var opened: String? = "pending"
        cleo.sessionManager.openWorld(OpenMinecraftWorldRequest("Meadow", version = "1.21")) { opened = it }
        until("the Bedrock host's relay") { opened == null && cleo.sessionManager.activeSession?.status?.connected == true }
        val world = cleo.container.apiClient.api.run { kotlinx.coroutines.runBlocking { minecraftWorlds().data!!.first { it.name == "Meadow" } } }
        dan.sessionManager.joinWorld(world)
        until("the Bedrock guest's relay") { dan.sessionManager.activeSession?.status?.connected == true }
        until("the Bedrock host counting the guest") { cleo.sessionManager.activeSession?.status?.guests == 1 }
    }
}
