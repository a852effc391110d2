/*
 * Runs a fixed series of startup checks against the installed build and records the results in a
 * text file. runAll passes each check through a local helper. The helper turns a normal return
 * into an OK line and any thrown exception into a FAIL line, so one failing check never stops the
 * ones after it. All checks share one temporary directory, which is deleted in a finally block
 * before the summary is written. The file ends with a DONE line, and runAll returns the same
 * pass/fail verdict to its caller.
 */
package com.belvalor.desktop.core

import com.google.gson.Gson
import com.belvalor.desktop.app.update.UpdateManifest
import com.belvalor.desktop.media.NativeSetup
import com.belvalor.desktop.media.WasapiLoopback
import com.belvalor.desktop.media.WindowEnumerator
import com.belvalor.desktop.net.AuthApiClient
import com.belvalor.desktop.net.DeviceIdentity
import com.belvalor.desktop.net.EventParser
import com.belvalor.desktop.net.EventParser2
import com.belvalor.desktop.net.NetEvent
import com.belvalor.desktop.net.SavedAccount
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.ui.components.EmojiImageCache
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.multiplayer.lan.NetherNetSignals
import com.belvalor.shared.multiplayer.lan.wire.IpPacketRewriter
import com.belvalor.shared.multiplayer.lan.wire.TunnelNetherNetDiscovery
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.FFmpegFrameGrabber

/**
 * Self-check for the installed build. Runs each check, writes one OK/FAIL line per check and a final DONE line
 * to the given file, and returns whether every check passed.
 */
internal object SelfCheck {

    /**
     * Result lines are kept in the order the checks run. The return value and the DONE line come
     * from the same test on those lines, so the file and the caller always agree.
     */
    fun runAll(out: Path): Boolean {
        val lines = mutableListOf<String>()

        // runCatching catches every Throwable, including native link errors. A failed require
        // therefore becomes a line such as "FAIL resources: IllegalArgumentException: update key
        // missing".
        fun check(name: String, block: () -> Unit) {
            lines += runCatching { block(); "OK   $name" }
                .getOrElse { "FAIL $name: ${it::class.java.simpleName}: ${it.message}" }
        }

        // This is scratch space for the session files, the install hint and the device identity.
        // If creating it throws, the exception leaves runAll and no result file is written.
        val tmp = Files.createTempDirectory("pickle-selfcheck")
        try {
            check("gson: own files") {
                val gson = Gson()
                // Update manifest with a free-form "notes" map.
                val manifest = gson.fromJson(
                    """{"version":"9.9.9","url":"https://x/y.exe","sha256":"a","size":5,"notes":{"ru":"р"}}""",
                    UpdateManifest::class.java,
                )
                // size is compared with 5L, so the manifest field is a Long. notes is nullable,
                // which is why the safe call is needed.
                require(
                    manifest.version == "9.9.9" && manifest.size == 5L &&
                        manifest.notes?.get("ru") == "р",
                ) { "manifest read as $manifest" }

                // Local settings file round-trip.
                val settings = LocalSettingsData(softwareRendering = true)
                // The settings are serialized to JSON and parsed back, so the check fails if Gson
                // drops the flag in either direction.
                val settingsBack = gson.fromJson(gson.toJson(settings), LocalSettingsData::class.java)
                require(settingsBack.softwareRendering == true) { "settings read as $settingsBack" }

                // Install hint file with language and tray setting.
                val hint = tmp.resolve("install.json")
                // Both readers must see the written values, German language and tray closing off,
                // from the same file.
                Files.writeString(hint, """{"language":"de","closeToTray":false}""")
                require(
                    InstallHint.readSupportedLanguage(hint) == "de" &&
                        InstallHint.readCloseToTray(hint) == false,
                ) { "install.json not read" }
            }

            // Session save and load through the encrypted session file.
            check("session file through Windows encryption") {
                val store = SessionStore(tmp.resolve("session.bin"))
                store.storeAccount(
                    SavedAccount("u1", "Check", accessToken = "a", refreshToken = "r"),
                    isSaved = true,
                )
                // A second store opened on the same file shows the account came back from disk,
                // not from the first instance's memory.
                val reread = SessionStore(tmp.resolve("session.bin"))
                require(reread.getCurrentUserId() == "u1" && reread.currentRefreshToken() == "r") {
                    "read back ${reread.getAccounts()}"
                }
            }

            // Realtime event envelope with a nested payload.
            check("realtime events") {
                // The payload is a JSON string nested inside the envelope, so parsing has to
                // decode twice to reach the message text.
                val parsed = EventParser.parse(
                    """{"type":"event","payload":"{\"type\":\"direct_message\",""" +
                        """\"message\":{\"id\":7,\"text\":\"hi\",\"senderId\":\"u2\"}}"}""",
                )
                require(parsed is NetEvent.DirectNew && parsed.message.text == "hi") {
                    "parsed as $parsed"
                }
                // Server-shaped payload with a string id and a stream id; only parsing must not throw.
                EventParser2.parseEvent(
                    """{"type":"message","message":{"id":"m1","text":"hey","streamId":3}}""",
                )
            }

            // Real request through Retrofit and the Gson converter, answered by a one-shot local HTTP server.
            check("server request through Retrofit and Gson") {
                val body = """{"data":{"avatars":[{"id":"avatar_default_1","url":"https://assets.example/a.webp"}],"covers":[]}}"""
                    .toByteArray(Charsets.UTF_8)
                // Port 0 lets the OS pick a free port, and the backlog is one connection. The
                // socket is bound to loopback only, and the chosen port is read back from
                // localPort below.
                val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
                server.use {
                    // The thread is a daemon, so a client that never connects cannot keep the JVM
                    // alive. Socket errors are swallowed here and show up on the client side as a
                    // failed request.
                    val server2 = thread(isDaemon = true) {
                        runCatching {
                            server.accept().use { socket ->
                                socket.getInputStream().bufferedReader(Charsets.UTF_8).apply {
                                    // Request lines are read up to the blank line that ends the
                                    // headers. Any request body is left unread.
                                    var l: String?
                                    do { l = readLine() } while (!l.isNullOrEmpty())
                                }
                                // Content-Length is the byte count of the UTF-8 body, and
                                // Connection: close tells the client this socket carries no
                                // further requests.
                                val head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                                socket.getOutputStream().run { write(head.toByteArray(Charsets.UTF_8)); write(body); flush() }
                            }
                        }
                    }
                    val port = server.localPort
                    val session = SessionStore(tmp.resolve("api.bin"))
                    // The base URL ends with a slash, which Retrofit needs before relative
                    // endpoint paths can be resolved against it.
                    val api = AuthApiClient(session, DeviceIdentity.loadOrCreate(tmp), "http://127.0.0.1:$port/")
                    // runBlocking bridges the suspend call. requireData unwraps the response's
                    // data object before the avatar list is compared.
                    val result = runBlocking { api.api.packDefaults().requireData() }
                    // Waits at most two seconds for the server thread. The enclosing use block
                    // then closes the server socket either way.
                    server2.join(2000)
                    require(result.avatars.singleOrNull()?.id == "avatar_default_1") { "read as $result" }
                }
            }

            check("Windows file dialogs (COM)") {
                require(NativeFileDialog.isAvailable()) { "selfCheck false" }
            }

            // Native libraries and platform code.
            check("FFmpeg native libraries") {
                // Native paths are configured first, so that the FFmpeg libraries can be found
                // when they are loaded.
                NativeSetup.configure()
                FFmpegFrameGrabber.tryLoad()
            }
            check("screen sound without Pickle's own (process loopback COM callbacks)") {
                val loopback = WasapiLoopback()
                try {
                    // The finally block releases the loopback even when the check fails.
                    require(loopback.excludesOwnProcess()) { "not excluded: ${loopback.status()}" }
                } finally {
                    loopback.close()
                }
            }
            check("WebRTC native library (voice and calls)") {
                // Without a sound card the headless module stands in, as in the call sessions; a
                // factory built with no module aborts the process there.
                val adm = runCatching { AudioDeviceModule() }.getOrElse { HeadlessAudioDeviceModule() }
                // The factory is disposed before the audio module it was built with.
                PeerConnectionFactory(adm).dispose()
                adm.dispose()
            }
            check("Minecraft LAN bridge (packets, NetherNet, ICE)") {
                // Synthetic packet round trip, NetherNet decoder and ICE candidate parser — no game needed.
                val payload = byteArrayOf(1, 2, 3)
                // If the builder returns null, the !! throws and the check is recorded as a FAIL.
                val packet = IpPacketRewriter.buildIpv4UdpPacket(
                    sourceAddress = "10.66.0.2", destinationAddress = "10.66.0.1", sourcePort = 19134, destinationPort = 7551, payload = payload,
                )!!
                // The built packet is parsed back, so the round trip tests the writer and the
                // reader together.
                val datagram = IpPacketRewriter.ipv4UdpDatagram(packet, packet.size)
                require(datagram != null && datagram.destinationPort == 7551 && datagram.payload.size == 3) { "ip packet" }
                val discovery = TunnelNetherNetDiscovery.discoveryRequest()
                // A discovery request built by the code must be accepted by its own parser.
                require(TunnelNetherNetDiscovery.parse(discovery, discovery.size) != null) { "nethernet" }
                require(NetherNetSignals.candidate("a=candidate:1 1 udp 1 192.168.1.2 5000 typ host") != null) { "ice" }
            }
            check("emoji frames") {
                // An animated emoji must decode into more than one frame.
                require(EmojiImageCache.loadFrames(1)?.images?.size ?: 0 > 1) { "no frames" }
            }

            // Off-screen rendering of a small scene.
            check("interface drawn without a window") {
                val scene = ImageComposeScene(
                    width = 320,
                    height = 120,
                    density = Density(1f),
                    content = { SelfCheckScreen.content() },
                )
                try {
                    // Rendering happens off-screen, so a width other than 320 means the scene was
                    // not laid out as requested.
                    val image = scene.render()
                    require(image.width == 320) { "rendered ${image.width}" }
                } finally {
                    // The scene is closed even if rendering throws, which frees its native
                    // graphics resources.
                    scene.close()
                }
            }

            // At least one listed window must come with a process and a class name.
            check("window list for recording several windows") {
                val windows = WindowEnumerator.listWindows()
                require(windows.isNotEmpty()) { "no windows read" }
                // A process id of 0 or an empty class name would leave a window unusable for
                // picking by process.
                require(windows.any { it.process != 0 && it.className.isNotEmpty() }) { "windows without process or class" }
            }

            check("resources") {
                // A leading slash resolves from the classpath root rather than from this class's
                // package.
                require(SelfCheck::class.java.getResourceAsStream("/update-public.key") != null) { "update key missing" }
                require(SelfCheck::class.java.getResourceAsStream("/licenses.txt") != null) { "licenses missing" }
                // Every listed brand logo must be present, and the first missing one fails the
                // whole check.
                for (brand in listOf("spotify", "steam")) {
                    require(SelfCheck::class.java.getResourceAsStream("/brands/$brand.png") != null) { "brand logos missing" }
                }
            }
        } finally {
            // All scratch files are removed before the summary is written, whether the checks
            // ended normally or not.
            tmp.toFile().deleteRecursively()
        }

        // Only lines added by check exist at this point, so any FAIL line makes the whole run
        // fail.
        val ok = lines.all { it.startsWith("OK") }
        lines += if (ok) "DONE ok" else "DONE failed"
        // Files.write creates or truncates out and writes one check per line.
        Files.write(out, lines)
        return ok
    }
}
