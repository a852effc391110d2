/*
 * Renders the community screens offscreen for the community's owner. One account creates a
 * community through CreateCommunityTask, which also opens it in the chat and switches the home tab
 * to Communities. The connect screen is then drawn in each view mode, and every section of the
 * manage dialog is composed in one tall column. No pixels are compared: the test passes when every
 * frame renders without throwing.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.chat.ChatType
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.HomeTab
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommunityScreenTest : StandInTest() {
    @Test
    fun `the Communities tab lists a new community and its view shows chat, channel and events`() {
        val anna = signedUpController(server, scope, "anna")
        val error = mutableStateOf<String?>(null)
        runBlocking {
            // The task runs to completion in the runBlocking scope. Its results show on the
            // controller and in the passed states, not as a return value.
            CreateCommunityTask(anna.container, mutableStateOf("Pickle club"), mutableStateOf(""), mutableStateOf(""), anna, {}, error, mutableStateOf(true))
                .runWithScope(this)
        }
        val chat = anna.chat.activeChat as CommunityChatViewModel
        // The community list and the loaded community arrive after the task returns, so both are
        // polled.
        waitFor("the community list") { anna.chat.communities.map { it.name } == listOf("Pickle club") && chat.community != null }
        assertEquals(HomeTab.Communities, anna.chat.tab)
        ImageComposeScene(1200, 800) { ConnectScreen(anna) }.use { scene ->
            for (mode in listOf(ChatType.Chat, ChatType.Channel, ChatType.Events)) {
                chat.viewMode = mode
                // Three frames at 0, 100 and 200 ms of scene time let the screen recompose after
                // each view-mode change.
                repeat(3) { scene.render(it * 100_000_000L) }
            }
        }
        // Every section of the manage dialog, as its owner sees it.
        ImageComposeScene(900, 3000) {
            Column {
                CommunityManageDialog(chat, anna) {}
                profileEditor(chat, anna)
                RightsEditor(chat, anna)
                InvitesEditor(chat, anna)
                RequestsEditor(chat, anna)
                RolesEditor(chat, anna)
                TopicsEditor(chat, anna)
                BansEditor(chat, anna)
                AutomodEditor(chat, anna)
                CommunityReportsPane(chat, anna)
                CommunityMembersDialog(chat, anna) {}
            }
        }.use { scene -> repeat(5) { scene.render(it * 200_000_000L); Thread.sleep(100) } }
    }
}
