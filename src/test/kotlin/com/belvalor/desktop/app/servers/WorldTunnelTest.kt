/*
 * Runs end-to-end hosting and joining scenarios in child JVMs, each placed in a private network
 * namespace. The JUnit class only launches the children and checks their exit values.
 * WorldTunnelScenario runs a Java world with a password and then a Bedrock world in one namespace.
 * BedrockHostScenario and BedrockGuestScenario run in separate namespaces and talk only through a
 * shared temp directory: a Unix socket to the backend, a "world" file with the room id, and a
 * "done" file with the guest's result. Every scenario's main ends with exitProcess 0 or 1, and
 * pipe joins TCP and Unix channels in both directions.
 */
package com.belvalor.desktop.app.servers

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.desktop.overlay.KickWorldPlayerCoroutine
import com.belvalor.desktop.ui.servers.ServersScreen
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.domain.model.LoginResult
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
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
    /**
     * The reader thread drains the child's merged output into output; the parent joins it before
     * reading output, as assertSucceeds does.
     */
    private class Child(val process: Process, val output: StringBuilder, val reader: Thread)

    /** Runs [main]'s `main` in a JVM of its own, inside a new network namespace with only `lo`. */
    private fun inNamespace(main: Any, vararg args: String): Child {
        /**
         * Tries unshare -rn with a trivial command first; if it cannot start or fails, assumeTrue
         * marks the test skipped rather than failed.
         */
        assumeTrue(runCatching { ProcessBuilder("unshare", "-rn", "true").start().waitFor() == 0 }.getOrDefault(false), "no network namespace here")
        val java = File(System.getProperty("java.home"), "bin/java").path
        /**
         * surefire.test.class.path is used when it is set, and the JVM's own class path otherwise,
         * so the child loads the same test classes.
         */
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val setup = "PATH=\$PATH:/usr/sbin:/sbin; ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec \"\$@\""
        val process = ProcessBuilder(
            listOf("unshare", "-rn", "sh", "-c", setup, "sh", java, "-Djava.net.preferIPv4Stack=true", "-Djava.awt.headless=true",
                "-Dpickle.dataDir=${Files.createTempDirectory("world-tunnel")}", "-cp", classPath, main::class.java.name) + args,
        ).redirectErrorStream(true).start()
        val output = StringBuilder()
        /**
         * Lines are appended while holding output's lock, so the reader thread never writes into
         * output halfway through another access.
         */
        return Child(process, output, thread { process.inputStream.bufferedReader().forEachLine { synchronized(output) { output.appendLine(it) } } })
    }

    private fun assertSucceeds(child: Child) {
        // Waits at most 120 seconds; a child still running then is killed and reported as exit
        // value -1.
        val finished = child.process.waitFor(120, TimeUnit.SECONDS)
        if (!finished) child.process.destroyForcibly()
        // Joining for up to five seconds lets the last output lines arrive before the failure
        // message is built.
        child.reader.join(5_000)
        // The failure message is the child's output without the backend's prefixed log lines,
        // leaving the scenario's own stack trace readable.
        assertEquals(0, if (finished) child.process.exitValue() else -1, child.output.lines().filterNot { it.startsWith("[stand-in") }.joinToString("\n"))
    }

    @Test
    fun `worlds are hosted and joined with and without a password, and the tunnel carries a game's traffic`() =
        assertSucceeds(inNamespace(WorldTunnelScenario))

    /**
     * A Bedrock game's datagrams through the tunnel. Host and guest each run in a namespace of
     * their own (on one loopback the host's LAN probe would find the guest's relay port as a
     * world); the guest reaches the stand-in through a Unix socket.
     */
    @Test
    fun `a Bedrock guest's game datagrams reach the host's game and its answers come back`() {
        // The directory is the only link between the two children: the host creates backend.sock
        // and world and reads done, and the guest does the reverse.
        val dir = Files.createTempDirectory("bedrock-tunnel")
        val host = inNamespace(BedrockHostScenario, dir.toString())
        val end = System.currentTimeMillis() + 60_000
        // Polls for up to 60 seconds for the host to publish its room id, and stops early if the
        // host process dies.
        while (!Files.exists(dir.resolve("world")) && host.process.isAlive && System.currentTimeMillis() < end) Thread.sleep(100)
        // With no world file the guest never starts, and the host's own exit value reports the
        // failure.
        if (Files.exists(dir.resolve("world"))) assertSucceeds(inNamespace(BedrockGuestScenario, dir.toString()))
        // The host is checked last because it keeps running until the guest has written done.
        assertSucceeds(host)
    }
}

/** The scenario, run inside the namespace: a Java world with a password, then a Bedrock world without one. */
object WorldTunnelScenario {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the controllers'
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Polls every 50 ms for at most 30 seconds. On timeout, check throws IllegalStateException
     * naming what was awaited, with the relay diagnostics snapshot; main's stack trace carries it
     * to the parent.
     */
    fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; relay log: ${com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics.snapshot()}" }
            Thread.sleep(50)
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = BackendStandIn.start()
        // javaWorld runs before bedrockWorld on one backend, and a failure in the first skips the
        // second.
        val status = runCatching { javaWorld(server); bedrockWorld(server) }
        status.exceptionOrNull()?.printStackTrace()
        // The backend is stopped whether the scenarios passed or not, and the exit value carries
        // the result.
        server.stop()
        exitProcess(if (status.isSuccess) 0 else 1)
    }

    /** The game at the host's end: a TCP echo server that announces itself as a Java LAN world. */
    private fun javaGame(): ServerSocket {
        // Port 0 takes a free loopback port, which the announcement below passes on through
        // MotdCodec.
        val game = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Accepts connections forever and echoes each one on its own daemon thread, so any line
        // written in comes back unchanged.
        thread(isDaemon = true) { while (true) { val socket = game.accept(); thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } } } }
        thread(isDaemon = true) {
            MulticastSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { socket ->
                socket.timeToLive = 0
                val bytes = MotdCodec.format("Anna - Castle", game.localPort).toByteArray()
                // The announcement is resent every 300 ms, so a listener that starts late still
                // hears it soon.
                while (true) { socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("224.0.2.60"), 4445)); Thread.sleep(300) }
            }
        }
        return game
    }

    private fun javaWorld(server: BackendStandIn) {
        // The game starts before the world opens, so its announcement is already being sent when
        // the host looks for it.
        javaGame()
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        // The host keeps Servers open, so the list follows the socket's worlds_changed.
        anna.navigate(AppDestination.ServersDestination)
        anna.chat.onStart()
        anna.eventHandler.startCollecting()
        // "pending" marks that the callback has not run yet; the waits below treat null as a
        // successful open.
        var opened: String? = "pending"
        anna.sessionManager.openWorld(OpenMinecraftWorldRequest("Castle", version = "1.21", edition = "java", password = "pw")) { opened = it }
        // Waits both for the open call's callback and for the relay to report the game found.
        until("the host's relay and the world's announcement") { opened == null && anna.sessionManager.activeSession?.status?.worldFound == true }
        until("the host free to open or join again") { !anna.sessionManager.busy }
        // The session card's diagnostics log tells how the relay is doing.
        check("Java relay connected role=host" in anna.sessionManager.getDiagnostics()) { anna.sessionManager.getDiagnostics() }

        // The world is listed to others once the host's heartbeat reports the game ready.
        var polls = 0
        // Refreshes only on every tenth poll, about every half second, so the guest's list is not
        // reloaded on each 50 ms check.
        until("the world listed for a guest") { if (polls++ % 10 == 0) ben.servers.refreshAll(); ben.servers.servers.any { it.name == "Castle" } }
        val entry = ben.servers.servers.first { it.name == "Castle" }
        check(entry.edition == "java") { "a Java world listed as ${entry.edition}" }
        // The listed capacity must equal TunnelRelay.MAX_PLAYERS.
        check(entry.maxPlayers == TunnelRelay.MAX_PLAYERS) { "the world's capacity listed as ${entry.maxPlayers}" }
        // Any entry kind other than ServerEntry.Local makes this cast throw, which fails the
        // scenario.
        val world = (entry as ServerEntry.Local).world
        val session = ben.sessionManager
        session.joinWorld(world)
        // Joining a password world with no password stops at a prompt: joinState is set and the
        // session is no longer busy.
        until("the password prompt") { session.joinState != null && !session.busy }
        session.joinWorld(world, "nope")
        // A wrong password keeps the prompt open and sets its error.
        until("the wrong password's message") { session.joinState?.error != null && !session.busy }
        session.joinWorld(world, "pw")
        // With the right password the prompt clears and the guest's relay connects.
        until("the guest's relay") { session.activeSession?.status?.connected == true && session.joinState == null }
        until("the host counting the guest") { anna.sessionManager.activeSession?.status?.guests == 1 }
        // The host's list counts the host as well as guests, so one guest reads as 2 and none as
        // 1.
        fun hostListed(players: Int) = anna.servers.servers.any { it.name == "Castle" && it.playerCount == players }
        until("the host's list counting the guest") { hostListed(2) }
        // A guest who stops the session leaves the world.
        session.closeWorld()
        until("the host's list and card counting no guest") { hostListed(1) && anna.sessionManager.activeSession?.status?.guests == 0 }
        session.joinWorld(world, "pw")
        // Rejoining checks that a world left through closeWorld can be joined again.
        until("the guest's relay again") { session.activeSession?.status?.connected == true && session.joinState == null && hostListed(2) }
        // Finding the game's world is the host's side; the guest's session card doesn't look for it.
        ImageComposeScene(1200, 800) { ServersScreen(ben) }.use { scene ->
            scene.render()
            check("Relay is running" in scene.texts()) { scene.texts().toString() }
        }

        // The guest's game connects to the guest's relay port and is answered by the host's game.
        Socket(InetAddress.getLoopbackAddress(), session.activeSession!!.status.port).use { socket ->
            socket.getOutputStream().write("hello through the tunnel\n".toByteArray())
            // The line goes to the guest's relay port, crosses the tunnel to the host's echo
            // server and comes back.
            assertEquals("hello through the tunnel", socket.getInputStream().bufferedReader().readLine())
        }
        // When the host closes the world, the guest's session ends and the guest sees the toast
        // checked below.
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
        // The world record is fetched by name from the API and passed straight to joinWorld.
        val world = cleo.container.apiClient.api.run { runBlocking { minecraftWorlds().data!!.first { it.name == "Meadow" } } }
        dan.sessionManager.joinWorld(world)
        until("the Bedrock guest's relay") { dan.sessionManager.activeSession?.status?.connected == true }
        until("the Bedrock host counting the guest") { cleo.sessionManager.activeSession?.status?.guests == 1 }

        // The host's kick, from the overlay's player list, ends the guest's tunnel.
        runBlocking { with(KickWorldPlayerCoroutine({}, cleo, world.id, MinecraftWorldPlayerDto(userId = dan.user.userId))) { invokeWithScope() } }
        until("the kicked guest's relay closed") { dan.sessionManager.activeSession == null }
        until("the host counting no guest") { cleo.sessionManager.activeSession?.status?.guests == 0 }
    }
}

/** Copies bytes between two connections, both ways, until either side closes. */
private fun pipe(a: ByteChannel, b: ByteChannel) {
    // Starts one daemon thread per direction, each with its own 64 KiB buffer.
    for ((from, to) in listOf(a to b, b to a)) thread(isDaemon = true) {
        val buffer = ByteBuffer.allocate(65_536)
        // clear readies the buffer before each read, and the inner loop repeats write because one
        // write may not drain it; end of stream or any exception ends the copy.
        runCatching { while (from.read(buffer.clear()) >= 0) { buffer.flip(); while (buffer.hasRemaining()) to.write(buffer) } }
        // Closing both channels once either direction ends also stops the other thread, whose read
        // then fails.
        runCatching { a.close() }
        runCatching { b.close() }
    }
}

/** The host's side: the stand-in, a Bedrock world with its game, and the stand-in offered on a Unix socket. */
object BedrockHostScenario {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun main(args: Array<String>) {
        val dir = Path.of(args[0])
        val server = BackendStandIn.start()
        val status = runCatching {
            // backend.sock in the shared directory is how the guest, which has no network route
            // into this namespace, reaches the backend.
            val socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(dir.resolve("backend.sock")))
            // Each Unix client gets its own TCP connection to the backend's port, joined to it by
            // pipe.
            thread(isDaemon = true) { while (true) { val client = socket.accept(); pipe(client, SocketChannel.open(InetSocketAddress(InetAddress.getLoopbackAddress(), server.port))) } }
            // The game: answers unconnected pings with its advertisement and echoes any other datagram.
            val game = DatagramSocket(19132, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                val buffer = ByteArray(2048)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    game.receive(packet)
                    val text = "MCPE;Meadow;712;1.21.0;1;10;42;Meadow;Survival;1;19132;19133;".toByteArray()
                    // A datagram whose first byte is 1 gets the advertisement. The reply copies
                    // the request's bytes 1 to 8 and 9 to 24 around a fixed long, then adds the
                    // text's length and the text, so its size is 1+8+8+16+2 = 35 plus the text.
                    val reply = if (buffer[0].toInt() == 1) {
                        ByteBuffer.allocate(35 + text.size).put(0x1C).put(buffer, 1, 8).putLong(42L).put(buffer, 9, 16).putShort(text.size.toShort()).put(text).array()
                    } else {
                        "echo:".toByteArray() + buffer.copyOf(packet.length)
                    }
                    // Each reply goes to the sender's address, so answers return to whatever
                    // socket sent the datagram.
                    game.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
            val cleo = signedUpController(server, scope, "Cleo")
            // The guest's account is signed up here on the host's backend, so the guest child can
            // log in to it over the Unix socket.
            signedUpController(server, scope, "Dan")
            var opened: String? = "pending"
            cleo.sessionManager.openWorld(OpenMinecraftWorldRequest("Meadow", version = "1.21")) { opened = it }
            WorldTunnelScenario.until("the Bedrock host finding its game") { opened == null && cleo.sessionManager.activeSession?.status?.worldFound == true }
            // Writing the room id into "world" is what lets the parent start the guest.
            Files.writeString(dir.resolve("world"), cleo.sessionManager.activeSession!!.roomId)
            // Waits for the guest's done file, within until's 30-second limit.
            WorldTunnelScenario.until("the guest's datagrams") { Files.exists(dir.resolve("done")) }
            // done holds "false" when the guest failed, which fails the host as well.
            check(Files.readString(dir.resolve("done")) == "true") { "the guest failed" }
            // After the guest succeeds, the host's session card must also have counted traffic
            // coming down the tunnel.
            WorldTunnelScenario.until("the host's session card counting the guest's frames") { cleo.sessionManager.activeSession!!.status.packetsDown > 0 }
        }
        status.exceptionOrNull()?.printStackTrace()
        server.stop()
        exitProcess(if (status.isSuccess) 0 else 1)
    }
}

/** The guest's side: signs in through the Unix socket, joins the world and plays a few datagrams through the tunnel. */
object BedrockGuestScenario {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun main(args: Array<String>) {
        val dir = Path.of(args[0])
        val status = runCatching {
            // This namespace has no backend of its own: a loopback TCP listener on a free port
            // forwards each connection over the Unix socket to the host's backend.
            val backend = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            thread(isDaemon = true) { while (true) { val client = backend.accept(); pipe(client, SocketChannel.open(UnixDomainSocketAddress.of(dir.resolve("backend.sock")))) } }
            val url = "http://127.0.0.1:${(backend.localAddress as InetSocketAddress).port}/"
            // The app is built against that local URL, with its session file in a fresh temp
            // directory.
            val app = AppViewModel(scope, SessionStore(Files.createTempDirectory("dan").resolve("session.bin"), sessionCodec()), url)
            // Logs in to the account the host signed up; any other result makes the cast throw and
            // fails the scenario.
            val signedIn = runBlocking { app.authRepository.login("dan@example.com", "secret12", true) } as LoginResult.Success
            val dan = AppController(app, scope, signedIn.profile)
            // The room id written by the host picks the world out of the list.
            val roomId = Files.readString(dir.resolve("world")).trim()
            val world = runBlocking { app.apiClient.api.minecraftWorlds().data!!.first { it.id == roomId } }
            dan.sessionManager.joinWorld(world)
            WorldTunnelScenario.until("the guest's relay") { dan.sessionManager.activeSession?.status?.connected == true }

            // The guest's game talks to the relay's local port, as it would to a LAN world.
            DatagramSocket(0, InetAddress.getLoopbackAddress()).use { game ->
                game.soTimeout = 500
                val hello = "hello Meadow".toByteArray()
                val buffer = ByteArray(2048)
                var answer = ""
                WorldTunnelScenario.until("the host's game answering") {
                    // The hello is resent on every poll, since a datagram sent before the path is
                    // ready may be lost.
                    game.send(DatagramPacket(hello, hello.size, InetAddress.getLoopbackAddress(), 19134))
                    val packet = DatagramPacket(buffer, buffer.size)
                    // A receive timeout is caught here, leaving answer as it was, so the poll
                    // simply tries again.
                    runCatching { game.receive(packet); answer = String(buffer, 0, packet.length) }
                    // Success is the host game's "echo:" reply to this exact hello.
                    answer == "echo:hello Meadow"
                }
            }
        }
        status.exceptionOrNull()?.printStackTrace()
        // done is written on failure too, holding "false", so the host stops waiting and reports
        // that the guest failed.
        Files.writeString(dir.resolve("done"), status.isSuccess.toString())
        exitProcess(if (status.isSuccess) 0 else 1)
    }
}

