/*
 * Covers publishing, editing and deleting global servers, the publish dialog's buttons and error
 * text, world alerts and world invites. A UDP socket on loopback plays a Bedrock server:
 * answerPings answers every datagram with a fixed advertisement, so probing that port returns the
 * name, version and player counts from the text. Dialog tests render the composables in an
 * off-screen scene and drive them with the shared press, type and click helpers. The companion
 * sets the data folder once.
 */
package com.belvalor.desktop.app.servers

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.click
import com.belvalor.desktop.app.press
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.type
import com.belvalor.desktop.app.until
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.servers.PublishServerDialog
import com.belvalor.desktop.ui.servers.WorldAlertDeleter
import com.belvalor.desktop.ui.servers.WorldInviteSender
import com.belvalor.shared.data.network.CreateGlobalServerRequest
import com.belvalor.shared.data.network.CreateWorldAlertRequest
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.data.network.ServerProbeRequest
import com.belvalor.shared.data.network.UpdateGlobalServerRequest
import com.belvalor.shared.data.network.WorldAlertDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.settings.AppLanguage
import java.awt.image.BufferedImage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class ServerDialogsTest : StandInTest(Dispatchers.IO) {
    /**
     * Bound to an ephemeral loopback port for each test instance and closed after each test, which
     * also ends the answering thread.
     */
    private val pong = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @AfterEach
    fun closePong() {
        // Closing makes the blocked receive throw, so the thread returns.
        pong.close()
    }

    /** A Bedrock-style server on loopback that answers unconnected pings with its advertisement. */
    private fun answerPings(advertisement: String) = thread(isDaemon = true) {
        val buffer = ByteArray(2048)
        while (!pong.isClosed) {
            val ping = DatagramPacket(buffer, buffer.size)
            // A failed receive, such as on a closed socket, ends the thread instead of looping.
            runCatching { pong.receive(ping) }.onFailure { return@thread }
            val text = advertisement.toByteArray()
            // The reply is 35 bytes plus the text: one lead byte, bytes 1 to 8 of the ping echoed,
            // a fixed long, bytes 9 to 24 of the ping echoed, then a two-byte length before the
            // text (1 + 8 + 8 + 16 + 2 = 35).
            val reply = ByteBuffer.allocate(35 + text.size).put(0x1C).put(buffer, 1, 8).putLong(42L).put(buffer, 9, 16)
                .putShort(text.size.toShort()).put(text).array()
            // Sent back to the ping's own address, so any caller port works.
            pong.send(DatagramPacket(reply, reply.size, ping.socketAddress))
        }
    }

    @Test
    fun `a server is probed, published with a picture, edited and deleted`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val api = anna.container.apiClient.api
        // The assertion below reads the name, version and player counts from this text.
        answerPings("MCPE;Sky island;712;1.21.0;3;10;42;Sky;Survival;1;${pong.localPort};0;")
        val probe = api.probeGlobalServer(ServerProbeRequest("127.0.0.1", pong.localPort, ServerList.toPlatform("bedrock"))).requireData()
        assertEquals(listOf("Sky island", "1.21.0", "3/10"), listOf(probe.motd, probe.version, "${probe.onlinePlayers}/${probe.maxPlayers}"))

        val picture = Files.createTempFile("server", ".png").toFile()
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture)
        // The picture is uploaded first and its media reference is passed to createGlobalServer,
        // which must produce an avatar URI.
        val media = FileUploader(api).uploadImage(picture, "post")
        val created = api.createGlobalServer(CreateGlobalServerRequest("Skyblock", "Islands", media, "social", "127.0.0.1", pong.localPort, edition = "")).requireData()
        assertNotNull(created.avatarUri)
        anna.servers.refreshAll()
        until { anna.servers.servers.map { it.name } == listOf("Skyblock") }

        // A null picture in the update keeps the existing avatar, as the avatarUri check shows.
        val edited = api.updateGlobalServer(created.id, UpdateGlobalServerRequest("Skyblock 2", "More islands", null, "pvp")).requireData()
        assertEquals(listOf("Skyblock 2", "pvp", created.avatarUri), listOf(edited.name, edited.theme, edited.avatarUri))

        // deleteServer reports through a toast, and the empty server list afterwards confirms the
        // delete reached the server.
        anna.servers.deleteServer(edited)
        until { anna.toast == "Server removed" }
        assertEquals(emptyList<Any>(), api.globalServers().requireData())
    }

    @Test
    fun `the publish dialog's Cancel can be clicked, and a published server takes the version its probe answered`() {
        val anna = signedUpController(server, scope, "Anna")
        answerPings("MCPE;Sky island;712;1.21.2;3;10;42;Sky;Survival;1;${pong.localPort};0;")
        var closed = false
        // The close callback sets closed, so both Cancel and a successful publish are seen through
        // it.
        ImageComposeScene(800, 1000) { PublishServerDialog(null, anna) { closed = true } }.use { scene ->
            scene.render()
            scene.press("Cancel")
            assertEquals(true, closed)

            closed = false
            // Fields are typed by index: 0 is the name, 2 the address, 3 the port; field 1 is left
            // empty.
            scene.press("Bedrock")
            scene.type(0, "Sky island")
            scene.type(2, "127.0.0.1")
            scene.type(3, "${pong.localPort}")
            scene.render()
            scene.press("Publish")
            waitFor("the dialog to publish and close") { closed }
        }
        // No version is typed, so 1.21.2 can only come from the probe's answer.
        waitFor("the server listed with the probed version") { anna.servers.servers.map { it.name to it.version } == listOf("Sky island" to "1.21.2") }
    }

    @Test
    fun `world alerts are created, listed and deleted, and only friends are invited to a world once`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        val cleo = signedUpController(server, scope, "Cleo")
        val api = anna.container.apiClient.api
        val created = api.createWorldAlert(CreateWorldAlertRequest(version = "1.21", theme = "social", worldType = "local")).requireData()
        val alerts = mutableStateOf<List<WorldAlertDto>>(api.worldAlerts().requireData())
        assertEquals(listOf(created.id), alerts.value.map { it.id })
        // By the time the deleter returns, it has removed the alert from the local list and from
        // the server.
        WorldAlertDeleter(api, created, alerts)(scope)
        assertEquals(emptyList<WorldAlertDto>(), alerts.value)
        assertEquals(emptyList<WorldAlertDto>(), api.worldAlerts().requireData())

        // A host alert, switched on from a server's detail, is listed with the others.
        anna.servers.setHostAlert(ben.user.userId, true)
        // The condition calls the API itself, so the call is wrapped in runBlocking inside the
        // polling lambda.
        until { runBlocking { api.worldAlerts().requireData() }.map { it.kind to it.hostUserId } == listOf("host" to ben.user.userId) }
        assertEquals(true, anna.servers.hostAlertOn)

        // Requests both ways make Anna and Ben friends; Cleo stays a stranger.
        api.requestFriend(ben.user.userId).requireData()
        ben.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        val world = api.openMinecraftWorld(OpenMinecraftWorldRequest("Meadow")).requireData()
        val selected = mutableStateOf(setOf(ben.user.userId, cleo.user.userId))
        val invited = mutableStateOf(emptySet<String>())
        // Ben and Cleo are both selected, but only the friend is invited and counted in the toast.
        WorldInviteSender(api, world.id, selected, anna, anna.container, invited, mutableStateOf(true))(scope)
        assertEquals(setOf(ben.user.userId), invited.value)
        assertEquals("Invited: 1", anna.toast)
        selected.value = setOf(ben.user.userId)
        // Sending again to Ben alone invites no one and says so.
        WorldInviteSender(api, world.id, selected, anna, anna.container, invited, mutableStateOf(true))(scope)
        assertEquals("They are already invited", anna.toast)
    }

    companion object {
        init {
            // Set when the class is loaded, before any test builds a controller, so all tests
            // share one temporary data folder.
            System.setProperty("pickle.dataDir", Files.createTempDirectory("server-dialogs").toString())
        }
    }

    @Test
    fun `publishing a server that does not answer shows the reason in words`() {
        val anna = signedUpController(server, scope, "Anna")
        anna.container.changeLanguage(AppLanguage.English)
        // Binding and then closing a socket yields a port that nothing listens on, so the probe
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        ImageComposeScene(700, 1000) { PublishServerDialog(null, anna) {} }.use { scene ->
            scene.render()
            scene.type(0, "Sky island")
            scene.type(2, "127.0.0.1")
            scene.type(3, "$closed")
            scene.render()
            // The scene is rendered again on every check, so the error text can appear in the
            // texts.
            scene.click("Publish")
            waitFor("the error") { scene.render(); "The server could not be reached" in scene.texts() }
        }
    }
}
