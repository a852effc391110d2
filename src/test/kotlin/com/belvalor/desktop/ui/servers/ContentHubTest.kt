/*
 * Follows one hub item from publishing to deletion. Publishing is refused for a new account until
 * its level XP is raised in the store. Once published, the item stays unlisted until a moderator
 * approves it, and after that it shows only under its own type, category and version. Rating,
 * opening and deleting run as the action objects the hub screen uses, and each updates the shared
 * item state. Only the author's delete takes effect.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.UriHandler
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.SaveContentRequest
import com.belvalor.shared.data.network.requireData
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The staff mapping gives the moderator role that approveContent needs to the account signed up
 * below as Mod.
 */
class ContentHubTest : StandInTest(Dispatchers.IO, staff = mapOf("mod" to "moderator")) {
    private val map = SaveContentRequest("map", "Sky castle", "adventure", "1.21", "A castle", "https://mcpedl.com/sky-castle", null, emptyList())

    @Test
    fun `a published map is reviewed, listed by category and version, rated, opened and deleted`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        val error = mutableStateOf("")
        // A new account is below the level the hub asks for publishing.
        PublishContentCoroutine(null, anna.container.apiClient.api, map, anna, anna.container, {}, error, mutableStateOf(true)).runSuspend()
        assertEquals("Not enough permissions for this action", error.value)

        // Setting 80 XP directly in the store, under its lock, raises the account to a level
        // allowed to publish.
        synchronized(server.store) { server.store.userByEmail("anna@example.com")!!.levelXp = 80 }
        var saved: ContentItemDto? = null
        PublishContentCoroutine(null, anna.container.apiClient.api, map, anna, anna.container, { saved = it }, error, mutableStateOf(true)).runSuspend()
        // A publish goes to review, so the listing right after it is still empty.
        assertEquals("Sent for review", anna.toast)
        val api = ben.container.apiClient.api
        assertEquals(emptyList<ContentItemDto>(), api.contentItems("map").requireData())
        // The moderator's approval makes the item listable.
        signedUpController(server, scope, "Mod").container.apiClient.api.approveContent(saved!!.id)

        assertEquals(listOf("Sky castle"), api.contentItems("map", category = "adventure", version = "1.21").requireData().map { it.title })
        // A different version or a different type filters the item out.
        assertEquals(emptyList<ContentItemDto>(), api.contentItems("map", version = "1.20").requireData())
        assertEquals(emptyList<ContentItemDto>(), api.contentItems("addon").requireData())

        val item = mutableStateOf(api.contentItem(saved!!.id).requireData())
        RateContentAction(item, item.value, api, {}, ben, ben.container, 4)()
        // One rating of 4 gives an average of 4.0 from a count of 1, and records 4 as the rater's
        // own rating.
        assertEquals(listOf(4.0, 1, 4), listOf(item.value.rating, item.value.ratingCount, item.value.myRating))
        val opened = mutableListOf<String>()
        // The UriHandler records the link instead of opening it, and opening counts a click, so
        // clicks is 1 after one open.
        OpenContentLinkAction(item, item.value, api, object : UriHandler { override fun openUri(uri: String) { opened += uri } }, ben, ben.container) {}()
        assertEquals(listOf(map.url), opened)
        assertEquals(1L, item.value.clicks)

        var deleted = false
        DeleteContentAction(item.value, api, { deleted = true }, ben, ben.container)()
        // Another account's delete does not run the callback.
        assertEquals(false, deleted)
        DeleteContentAction(item.value, anna.container.apiClient.api, { deleted = true }, anna, anna.container)()
        // The author's delete removes the item from the listing.
        assertEquals(emptyList<ContentItemDto>(), api.contentItems("map").requireData())
    }

    companion object {
        init {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("content-hub").toString())
        }
    }
}
