/*
 * Walks a community's voice-channel management end to end with two accounts. One is the
 * community's owner, who holds manage_voice; the other is a member who does not. Saves, moderation
 * actions and deletes run as the same job and action objects the admin UI uses, and their effects
 * are read back through each account's voice API and call state. The order matters: the channel
 * must exist before anyone joins, and both accounts must be in it before the owner can target the
 * member. The unban is confirmed by the member joining again before the channel is deleted.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.shared.data.network.VoiceCall
import com.belvalor.shared.data.network.VoiceChannelDto
import com.belvalor.shared.data.network.VoiceChannelRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceChannelAdminTest : StandInTest() {
    /**
     * Opening a group target makes that community's chat active; the cast fails the test if
     * anything else opened.
     */
    private fun AppController.community(id: Long): CommunityChatViewModel {
        chat.open(ChatTarget.Group(id))
        return chat.activeChat as CommunityChatViewModel
    }

    /**
     * The cast to VoiceCall.Ok fails the test if the listing is refused.
     */
    private fun AppController.channels(id: Long): List<VoiceChannelDto> = runBlocking { (call.voiceApi.channels(id) as VoiceCall.Ok).value }

    @Test
    fun `a voice manager creates a channel, server-mutes, disconnects and bans a member, unbans and deletes, and no one else may`() {
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        // Anna owns a new community, so she holds manage_voice there.
        runBlocking {
            CreateCommunityTask(anna.container, mutableStateOf("Gamers"), mutableStateOf("About"), mutableStateOf(""), anna, {}, mutableStateOf(null), mutableStateOf(true))
                .runWithScope(this)
        }
        waitFor("the new community to open") { (anna.chat.activeChat as? CommunityChatViewModel)?.community?.ownedByMe == true }
        val id = (anna.chat.activeChat as CommunityChatViewModel).communityId
        val editing = mutableStateOf<VoiceChannelDto?>(null)
        // Counts the list reloads that the save and delete jobs request; a refused save requests
        // one too.
        val reloads = mutableStateOf(0)

        // Ben holds no manage_voice: his save is refused with a notice and the form resets.
        val benSaving = mutableStateOf(true)
        // The trailing (this) invokes the job with the runBlocking scope.
        runBlocking { SaveChannelJob(null, ben.call, ben.community(id), VoiceChannelRequest("Ben's", 0), ben, ben.container, benSaving, editing, reloads)(this) }
        assertEquals("Could not save the channel", ben.toast)
        // The refusal turns the saving flag off and requests one reload.
        assertEquals(false to 1, benSaving.value to reloads.value)
        assertTrue(anna.channels(id).isEmpty())

        val annaCommunity = anna.community(id)
        runBlocking { SaveChannelJob(null, anna.call, annaCommunity, VoiceChannelRequest("Lounge", 5), anna, anna.container, mutableStateOf(true), editing, reloads)(this) }
        val lounge = anna.channels(id).single()
        // The request's second argument is the user limit, 5 here.
        assertEquals("Lounge" to 5, lounge.name to lounge.userLimit)

        ben.call.join(0, lounge, initiator = false)
        waitFor("Ben in the channel") { ben.call.state.hasSession && !ben.call.state.connecting }
        // canManage = true is what makes the owner's call state report management rights.
        anna.call.join(0, lounge, initiator = false, canManage = true)
        waitFor("Anna to see Ben") { anna.call.state.participants.size == 2 }
        assertTrue(anna.call.state.canManage)
        val benThere = anna.call.state.participants.first { it.userId == ben.user.userId }

        runBlocking { ServerMuteToggle(anna.call, id, lounge.id, benThere, anna, anna.container).runSuspend(this) }
        waitFor("Ben server-muted") { ben.call.state.serverMuted && ben.call.state.muted }
        // While the member is server-muted, toggleMute answers false and the member stays muted.
        assertFalse(ben.call.toggleMute())

        runBlocking { DisconnectParticipant(anna.call, id, lounge.id, benThere).runSuspend(this) }
        // Disconnecting ends the member's session and shows the notice as a toast.
        waitFor("Ben told he was disconnected") { !ben.call.state.hasSession && ben.toast == "Voice disconnected" }

        runBlocking { BanParticipant(anna.call, id, benThere, true, 0, 0, anna, anna.container).runSuspend(this) }
        assertEquals("Ban saved", anna.toast)
        // The ban makes the voice join itself fail with "voice_banned".
        assertEquals(VoiceCall.Failed("voice_banned"), runBlocking { ben.call.voiceApi.join(id, lounge.id, "pc") })
        val ban = runBlocking { (anna.call.voiceApi.bans(id) as VoiceCall.Ok).value }.single()
        // The ban row carries the member's display name and the channel the ban was made from.
        assertEquals("Ben" to "Lounge", ban.displayName to ban.channelName)
        val lifted = mutableStateOf(0)
        // BanAction launches in the test scope rather than blocking, so the counter is polled; it
        // goes from 0 to 1 once the ban is lifted.
        BanAction(scope, anna.call, id, ban, lifted)()
        waitFor("the ban lifted from its row") { lifted.value == 1 }
        assertTrue(runBlocking { ben.call.voiceApi.join(id, lounge.id, "pc") } is VoiceCall.Ok)

        // Deleting the channel also ends the session of anyone still in it, as the last wait
        // shows.
        runBlocking { DeleteChannelJob(anna.call, annaCommunity, lounge, editing, reloads)(this) }
        assertTrue(anna.channels(id).isEmpty())
        waitFor("Anna moved out of the deleted channel") { !anna.call.state.hasSession }
    }
}
