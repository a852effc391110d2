/*
 * Drives the servers view model of a signed-up controller against the backend from StandInTest.
 * The tests open worlds and global servers through the API, refresh the list, and read back
 * visibleServers, the selection, join state and player lists. Results arrive in the background, so
 * each action is followed by until, which polls the state the action should change. The
 * companion's init points pickle.dataDir at a fresh temp directory before any test runs.
 */
package com.belvalor.desktop.app.servers

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.until
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.ui.servers.ServersScreen
import com.belvalor.shared.data.network.CreateGlobalServerRequest
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import com.belvalor.shared.data.network.requireData
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ServersJobTest : StandInTest(Dispatchers.IO) {
    /** A signed-up account's controller, built as the program builds it after sign-in. */
    private fun controller(): AppController = signedUpController(server, scope, "Anna")

    @Test
    fun `worlds and global servers are listed, filtered and sorted, and an added server is listed`() = runBlocking {
        val controller = controller()
        val api = controller.container.apiClient.api
        val servers = controller.servers
        // The world is opened before refreshAll, so the first load already includes it.
        api.openMinecraftWorld(OpenMinecraftWorldRequest("Meadow", version = "1.21")).requireData()
        val skyblock = api.createGlobalServer(CreateGlobalServerRequest("Skyblock", host = "sky.example", port = 19132, fallbackVersion = "1.20")).requireData()

        servers.refreshAll()
        // Waiting for loading to end keeps the assertions below from reading a half-filled list.
        until { !servers.loading }
        // Skyblock comes before Meadow in the default order, and distinctVersions takes 1.21 from
        // the world and 1.20 from the server's fallbackVersion.
        assertEquals(listOf("Skyblock", "Meadow"), servers.visibleServers.map { it.name })
        assertEquals(listOf("1.21", "1.20"), ServerList.distinctVersions(servers.servers))

        // Assigning form filters again at once, because visibleServers is read right after it with
        // no wait.
        servers.form = ServerFilter(query = "mead")
        assertEquals(listOf("Meadow"), servers.visibleServers.map { it.name })
        servers.form = ServerFilter(sort = SortMode.Players)
        assertEquals(listOf("Meadow", "Skyblock"), servers.visibleServers.map { it.name })

        // Publishing puts the server at the top at once; the next refresh lists it from the server.
        val castle = api.createGlobalServer(CreateGlobalServerRequest("Castle", host = "castle.example", port = 25565, edition = "java")).requireData()
        servers.form = ServerFilter()
        // The form is reset first so no query hides the new server; addServerLocally lists and
        // selects it without a refresh.
        servers.addServerLocally(castle)
        assertEquals("Castle", servers.findSelectedServer()?.name)
        servers.refreshAll()
        // After the refresh, the backend's list sets the order: Meadow, Castle, Skyblock.
        until { servers.servers.map { it.name } == listOf("Meadow", "Castle", "Skyblock") }

        // Adding (joining) a server without the game here leaves its address to type in.
        servers.addServer(skyblock)
        // joinMessage holds the joined server's id while its address still has to be typed in.
        until { servers.joinMessage == skyblock.id }
        assertEquals("sky.example:19132", servers.serverAddress)
        // Selecting the entry loads its player list, where the joining account is the only player.
        servers.selectServer(servers.servers.first { it.key == "global:${skyblock.id}" })
        until { servers.serverPlayers.isNotEmpty() }
        assertEquals(listOf("Anna"), servers.serverPlayers.map { it.displayName })
        servers.leaveServer(skyblock)
        // The leave is checked on the backend itself; the nested runBlocking lets until's plain
        // lambda call the suspending API.
        until { runBlocking { api.globalServerPlayers(skyblock.id).requireData().isEmpty() } }
        // Leaving also clears joinMessage.
        assertEquals(null, servers.joinMessage)
        servers.selectServer(servers.servers.first { it.name == "Meadow" })
        // Selecting the local world loads worldDetails, whose players list the host.
        until { servers.worldDetails != null }
        assertEquals(listOf("Anna"), servers.worldDetails?.players?.map { it.displayName })
    }

    @Test
    fun `a refused host alert switch flips back, and only the owner deletes a server`() = runBlocking {
        val controller = controller()
        val servers = controller.servers
        // The backend refuses an alert for an unknown user id, and the refusal shows as a toast
        // while hostAlertOn ends false.
        servers.setHostAlert("no-such-user", true)
        until { controller.toast != null }
        assertEquals(false, servers.hostAlertOn)

        val ben = signedUpController(server, scope, "Ben")
        val castle = ben.container.apiClient.api.createGlobalServer(CreateGlobalServerRequest("Castle", host = "castle.example", port = 25565)).requireData()
        // The current toast is kept so the wait below can tell the delete's message apart from the
        // earlier one.
        val refused = controller.toast
        // This account did not create castle, so the delete is refused and the server stays listed
        // for every account.
        servers.deleteServer(castle)
        until { controller.toast != refused }
        assertEquals(listOf("Castle"), controller.container.apiClient.api.globalServers().requireData().map { it.name })
    }

    @Test
    fun `the list names a server's category in the app's language`() {
        val controller = controller()
        runBlocking { controller.container.apiClient.api.createGlobalServer(CreateGlobalServerRequest("Skyblock", theme = "building", host = "sky.example", port = 19132)).requireData() }
        ImageComposeScene(1200, 800) { ServersScreen(controller) }.use { scene ->
            waitFor("the server listed") { scene.render(); scene.texts().any { it.startsWith("Anna ·") } }
            // The row's text ends with " · " and the category, and the theme "building" is shown
            // as "Building".
            assertEquals(listOf("Building"), scene.texts().filter { it.startsWith("Anna ·") }.map { it.substringAfterLast(" · ") })
        }
    }

    companion object {
        init {
            // This runs once when the class loads, before any test, so the data the program writes
            // under pickle.dataDir goes to a fresh temp directory.
            System.setProperty("pickle.dataDir", Files.createTempDirectory("servers").toString())
        }
    }
}
