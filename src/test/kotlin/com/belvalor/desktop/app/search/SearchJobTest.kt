/*
 * Runs the search view model against the test server. Accounts create hashtags, a world and a
 * stream through their API or studio, and each query must surface them in the matching result
 * list. Results arrive asynchronously, so every check waits with until or waitFor. The last test
 * renders MainScreen in an off-screen Compose scene and clicks the overlay's buttons, checking
 * that a closed overlay keeps no stale hashtag results.
 */
package com.belvalor.desktop.app.search

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.click
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.waitFor
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.until
import com.belvalor.shared.data.network.CreateHashtagRequest
import com.belvalor.shared.data.network.requireData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.belvalor.desktop.app.stream.CaptureSource
import com.belvalor.desktop.ui.shell.MainScreen
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest

class SearchJobTest : StandInTest(Dispatchers.IO) {
    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

    @Test
    fun `users and hashtags are found and an opened result goes into the history`() = runBlocking {
        val boris = controller("Boris")
        val anna = controller("Anna")
        boris.container.apiClient.api.createHashtag(CreateHashtagRequest("pickles")).requireData()
        val search = anna.search
        // History is also saved in settings, so it is cleared first to make the assertions exact.
        search.clearHistory()

        // A plain query searches people, and usernames come back with a leading @.
        search.search("bor")
        until { search.users.isNotEmpty() }
        assertEquals(listOf("@boris"), search.users.map { it.username })

        // A leading # switches the query to hashtags.
        search.search("#pick")
        until { search.hashtags.isNotEmpty() }
        assertEquals(listOf("pickles"), search.hashtags.map { it.name })
        search.openHashtag("pickles")
        assertEquals(AppDestination.HashtagPostsDestination("pickles"), anna.route)
        // Only the query that led to an opened result is kept, so the earlier bor search is
        // missing from both the history and the saved settings.
        assertEquals(listOf("#pick"), search.history)
        assertEquals(listOf("#pick"), anna.container.settingsStore.settings.searchHistory)
    }

    @Test
    fun `a live stream and a world are found by their names`() = runBlocking {
        val boris = controller("Boris")
        boris.container.apiClient.api.openMinecraftWorld(OpenMinecraftWorldRequest("Meadow", version = "1.21")).requireData()
        val studio = boris.studio
        studio.title = "Castle run"
        studio.captureSource = CaptureSource.Obs
        studio.startStream()
        // startStream returns before the stream exists, so the search waits for currentStream.
        until { studio.currentStream != null }

        boris.search.search("castle")
        until { boris.search.streams.isNotEmpty() }
        assertEquals(listOf("Castle run"), boris.search.streams.map { it.title })
        boris.search.search("mead")
        // Worlds are found in recentItems.
        until { boris.search.recentItems.isNotEmpty() }
        assertEquals(listOf("Meadow"), boris.search.recentItems.map { it.name })
        studio.stopStream()
    }

    @Test
    fun `a hashtag made after a search is found once the overlay was closed by its Close or the sidebar's Search, and people show one @`() = runBlocking {
        val boris = controller("Boris")
        val anna = controller("Anna")
        anna.container.changeLanguage(AppLanguage.English)
        val search = anna.search
        // Setting the flag before the scene is built makes MainScreen render the open overlay.
        anna.isSearchOpen = true
        ImageComposeScene(1400, 900) { MainScreen(anna) }.use { scene ->
            search.search("bor")
            // active false means the query finished; the person row must read the name, then a
            // single @username.
            waitFor("Boris in the results") { scene.render(); "Boris @boris" in scene.texts() && !search.active }
            // Each pass creates a new hashtag after the earlier search, closes the overlay one way
            // and searches again; the new tag must then be in the results.
            listOf("Close" to "borscht", "Search" to "borschtsch").forEach { (button, tag) ->
                boris.container.apiClient.api.createHashtag(CreateHashtagRequest(tag)).requireData()
                scene.click(button)
                scene.render()
                assertEquals(false, anna.isSearchOpen)
                search.search("#bors")
                until { !search.active }
                assertTrue(tag in search.hashtags.map { it.name }, search.hashtags.toString())
                // Reopened for the next pass, so the sidebar's Search button has an open overlay
                // to close.
                anna.isSearchOpen = true
                scene.render()
            }
        }
    }
}
