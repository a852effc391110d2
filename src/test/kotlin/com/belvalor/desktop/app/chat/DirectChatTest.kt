/*
 * Checks direct chats between signed-up accounts end to end: live text, uploads, pins, forwards,
 * search, the media pane, call history, contact names, reactions, voice notes, world invites,
 * friendship updates and chat-list previews. Each test builds controllers with started chats and
 * live sockets, and pair opens each side's chat with the other. The tests send through view models
 * or UI action objects and use waitFor while the other side catches up. Several tests draw
 * composables in an ImageComposeScene to click rows, read texts or look for pixel colours; those
 * that need the window's thread render on Dispatchers.Main.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.nodes
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.waitFor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.belvalor.shared.data.settings.AppLanguage
import androidx.compose.ui.input.pointer.PointerEventType
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.media.TestMicrophone
import com.belvalor.desktop.media.VoiceRecording
import com.belvalor.desktop.net.StickerCache
import com.belvalor.desktop.ui.connect.ChatInputBar
import com.belvalor.desktop.ui.connect.ChatListItemRenderer
import com.belvalor.desktop.ui.connect.ChatMediaLoader
import com.belvalor.desktop.ui.connect.GifImportLauncher
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.desktop.ui.connect.FriendStateFetcher
import com.belvalor.desktop.ui.connect.ProfileFetcher
import com.belvalor.desktop.ui.connect.SetContactNameAction
import com.belvalor.desktop.ui.connect.StickerClickAction
import com.belvalor.shared.data.network.requireData
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.input.TextFieldValue
import com.belvalor.desktop.media.VoicePlayer
import com.belvalor.desktop.ui.connect.Conversation
import com.belvalor.desktop.ui.connect.connectEntry
import com.belvalor.desktop.ui.connect.WorldInviteJoinJob
import com.belvalor.desktop.ui.servers.WorldInviteSender
import com.belvalor.desktop.ui.shop.SendGiftAction
import com.belvalor.shared.data.network.CreateCommunityRequest
import com.belvalor.shared.data.network.FriendRequestResponse
import com.belvalor.shared.data.network.SendCommunityMessageRequest
import com.belvalor.shared.data.network.OpenMinecraftWorldRequest
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The window runs the chat on its one UI thread; a pool would interleave a send with a refresh.
class DirectChatTest : StandInTest(Dispatchers.Main) {
    /**
     * Files written by the tests go here. Under JUnit's default per-method lifecycle, each test
     * method gets its own temporary directory.
     */
    private val dir = Files.createTempDirectory("chat-media").toFile()

    /** A signed-up account's controller, built as the program builds it, with its chat started. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name).apply {
        chat.onStart()
        waitFor("$name's socket") { isRealtime() }
    }

    /**
     * Turns the open direct chat's messages into (mine, text) pairs, so one send reads as true for
     * its sender and false for the partner.
     */
    private fun AppController.texts() = (chat.activeChat as DirectChatViewModel).messages.map { it.mine to it.text }

    /**
     * Writes a 2×2 RGB image in the given ImageIO format; the 2-by-2 sizes checked later come from
     * here.
     */
    private fun image(name: String, format: String) = File(dir, name).also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, it) }

    /**
     * The cast fails if the open chat is not a direct chat.
     */
    private fun AppController.direct() = chat.activeChat as DirectChatViewModel

    /** Two accounts with each other's chat open. */
    private fun pair(): Pair<AppController, AppController> {
        val anna = controller("anna")
        val ben = controller("ben")
        // Both sides open the chat, so each account's view model holds the conversation and shows
        // the other's messages.
        anna.chat.open(ChatTarget.Direct(ben.user.userId))
        ben.chat.open(ChatTarget.Direct(anna.user.userId))
        return anna to ben
    }

    @Test
    fun `two accounts exchange direct messages live over the socket`() {
        val anna = controller("anna")
        val ben = controller("ben")
        anna.chat.open(ChatTarget.Direct(ben.user.userId))
        ben.chat.open(ChatTarget.Direct(anna.user.userId))

        (anna.chat.activeChat as DirectChatViewModel).sendText("Hi Ben")
        // Ben sees Anna's message as not his.
        waitFor("Ben to see Anna's message") { ben.texts() == listOf(false to "Hi Ben") }
        (ben.chat.activeChat as DirectChatViewModel).sendText("Hi Anna")
        waitFor("Anna to see Ben's answer") { anna.texts() == listOf(true to "Hi Ben", false to "Hi Anna") }

        // The chat list updates apart from the open chat, so it is awaited before it is read.
        waitFor("Ben's chat list") { ben.chat.conversations.isNotEmpty() }
        assertEquals(anna.user.userId, ben.chat.conversations.single().partner.userId)
        assertEquals("Hi Anna", ben.chat.conversations.single().lastMessage?.text)
    }

    @Test
    fun `a picture, a file, a voice note, a GIF and a sticker reach the partner`() {
        val (anna, ben) = pair()
        val chat = anna.direct()
        // submitInput sends whatever attachment is set, so each attachment is set and then
        // submitted. The voice note is 100 zero bytes, 1200 ms long, with waveform 3, 10, 7, which
        // the checks below read back.
        chat.attachment = Attachment.Media(image("cat.png", "png"))
        chat.submitInput()
        chat.attachment = Attachment.AsFile(File(dir, "song.ogg").apply { writeBytes(ByteArray(300)) })
        chat.submitInput()
        chat.sendVoice(VoiceRecording(File(dir, "voice.m4a").apply { writeBytes(ByteArray(100)) }, 1200, listOf(3, 10, 7)))
        waitFor("three media messages") { ben.direct().messages.size == 3 }

        // The GIF library is the account's own uploaded GIFs; picking one imports it for the chat.
        chat.attachment = Attachment.Media(image("dance.gif", "gif"))
        chat.submitInput()
        // Waiting for the fourth message means the uploaded GIF is in the library before the
        // trending call asks for it.
        waitFor("the GIF upload") { ben.direct().messages.size == 4 }
        val api = anna.container.apiClient.api
        // items.single holds because the one uploaded GIF is the only one the library has.
        val gif = runBlocking { api.gifTrending(1, 30, "en").requireData() }.items.single()
        // The launcher runs on scope and hands the imported GIF to chat::sendGif.
        GifImportLauncher(scope, mutableStateOf(false), api, gif, "chat", "", chat::sendGif, anna, anna.container).invoke()
        runBlocking { StickerCache.refreshPacks(api) }
        // The sticker click sends through sendText, so the sticker travels as its text tag.
        StickerClickAction(chat::sendText, StickerCache.packs.first().stickers.first()).dispatchToken()
        // Six messages in all: three media, two GIFs and one sticker.
        waitFor("the GIF and the sticker") { ben.direct().messages.size == 6 }

        // The uploads finish in any order, so each message is looked up by what it carries.
        val seen = ben.direct().messages
        // Three images: the PNG, the uploaded GIF and the imported GIF. Sorting their types makes
        // the check independent of arrival order.
        assertEquals(listOf("image/gif", "image/gif", "image/png"), seen.mapNotNull { it.mediaType?.takeIf { type -> type.startsWith("image/") } }.sorted())
        // The .ogg sent as a file keeps its name and arrives typed audio/ogg.
        assertEquals("song.ogg" to "audio/ogg", seen.single { it.file != null }.let { it.file?.name to it.mediaType })
        assertEquals(listOf(3, 10, 7), seen.single { it.voice != null }.voice?.waveform)
        // The picture and the voice note download as sent, through the cache VoicePlayer plays from.
        val bytes = { line: ChatLine -> runBlocking { com.belvalor.desktop.media.MediaCache.getCachedFile(line.mediaUri!!) }.readBytes().toList() }
        // The PNG downloads byte for byte as written.
        assertEquals(File(dir, "cat.png").readBytes().toList(), bytes(seen.single { it.mediaType == "image/png" }))
        // The picked GIF serves the file it was imported from, and each picture comes with its size.
        assertEquals(List(2) { File(dir, "dance.gif").readBytes().toList() }, seen.filter { it.isGif }.map(bytes))
        // Each of the three images reports the 2×2 size that image() wrote.
        assertEquals(List(3) { 2 to 2 }, seen.filter { it.isImage }.map { it.width to it.height })
        // The voice note downloads its 100 bytes unchanged.
        assertEquals(100, bytes(seen.single { it.voice != null }).size)
        // The sticker is the one line that counts as emoji-only, and it keeps its tag as text.
        assertEquals("<sticker.cats.wave>", seen.single { it.isEmojiOnly() }.text)
    }

    @Test
    fun `a pinned message is pinned for both sides and unpins`() {
        val (anna, ben) = pair()
        ben.direct().sendText("Remember this")
        // Pinning needs the message's id, so the wait is for a line whose id is above zero.
        waitFor("Anna to see it") { anna.direct().messages.any { it.id > 0 } }
        val message = anna.direct().messages.single()

        anna.direct().pinMessage(message)
        waitFor("the pin") { anna.direct().pendingMessages.map { it.id } == listOf(message.id) }
        // Ben reloads his chat, and the wait then finds the pin in his pinned list.
        ben.direct().loadInitial()
        waitFor("Ben's pinned list") { ben.direct().pendingMessages.map { it.text } == listOf("Remember this") }

        // Pinning an already pinned message again unpins it.
        anna.direct().pinMessage(message)
        waitFor("the unpin") { anna.direct().pendingMessages.isEmpty() }
    }

    @Test
    fun `selected messages are forwarded to several chats with a comment`() {
        val (anna, ben) = pair()
        val cara = controller("cara")
        cara.chat.open(ChatTarget.Direct(anna.user.userId))
        ben.direct().sendText("Party at eight")
        waitFor("Anna to see Ben's message") { anna.direct().messages.any { !it.mine } }
        anna.direct().toggleSelection(anna.direct().messages.single().id)

        // There are two targets and one comment. Each target gets the comment and then the
        // forwarded message.
        anna.chat.forward(listOf(ChatTarget.Direct(cara.user.userId), ChatTarget.Direct(ben.user.userId)), anna.direct(), "look")

        waitFor("Cara to get the forward") { cara.direct().messages.size == 2 }
        // Cara's chat holds the comment first, then the copy whose forwardedFrom names Ben.
        assertEquals(listOf("look", "Party at eight"), cara.direct().messages.map { it.text })
        assertEquals(ben.user.userId, cara.direct().messages[1].forwardedFrom?.senderId)
        // Ben gets his own message back along with the comment, which makes three lines.
        waitFor("Ben to get it back") { ben.direct().messages.size == 3 }
        // Forwarding clears Anna's selection.
        assertTrue(anna.direct().selectedIds.isEmpty())
    }

    @Test
    fun `the chat list search keeps the chats whose name matches`() {
        val (anna, ben) = pair()
        val cara = controller("cara")
        anna.direct().sendText("Hi Ben")
        cara.chat.open(ChatTarget.Direct(anna.user.userId))
        cara.direct().sendText("Hi Anna")
        waitFor("Anna's two chats") { anna.chat.conversations.size == 2 }

        // The query "car" matches only Cara's name. Row keys are "chat:" plus the partner's id.
        anna.chat.query = "car"
        assertEquals(listOf("chat:${cara.user.userId}"), anna.chat.items.map { it.key })
        anna.chat.query = ""
        // Clearing the query brings back both chats; comparing as sets ignores their order.
        assertEquals(setOf("chat:${cara.user.userId}", "chat:${ben.user.userId}"), anna.chat.items.map { it.key }.toSet())
        // Ben's list has no row for Cara, who never wrote to him.
        assertTrue(ben.chat.items.none { it.key == "chat:${cara.user.userId}" })
    }

    @Test
    fun `the shared media pane pages a chat's pictures and files by kind`() {
        val (anna, ben) = pair()
        anna.direct().attachment = Attachment.Media(image("cat.png", "png"))
        anna.direct().submitInput()
        anna.direct().attachment = Attachment.AsFile(File(dir, "song.ogg").apply { writeBytes(ByteArray(300)) })
        anna.direct().submitInput()
        anna.direct().sendText("no media")
        waitFor("Ben's three messages") { ben.direct().messages.size == 3 }

        val loader = ChatMediaLoader(ben.container.apiClient.api, ben.direct())
        // runSuspend takes a kind and a null cursor for the first page, so pictures and files are
        // asked for separately.
        val pictures = runBlocking { loader.runSuspend("media", null) }
        val files = runBlocking { loader.runSuspend("files", null) }
        assertEquals(listOf("cat.png"), pictures.items.map { it.fileName })
        // The file reports its 300 bytes as sizeBytes.
        assertEquals(listOf("song.ogg" to 300L), files.items.map { it.fileName to it.sizeBytes })
        // No voice note was sent, so that kind is empty; the plain text shows up under no kind.
        assertTrue(runBlocking { loader.runSuspend("voice", null) }.items.isEmpty())
    }

    @Test
    fun `a declined call shows in both call histories`() {
        val (anna, ben) = pair()
        // The call is started and declined straight through the API. The !! chain fails the test
        // if the response, its data or the call is missing.
        val call = runBlocking { anna.container.apiClient.api.startCall(com.belvalor.shared.data.network.StartCallRequest(ben.user.userId, "desktop")) }
        val callId = call.body()!!.data!!.call!!.id
        runBlocking { ben.container.apiClient.api.declineCall(callId) }

        // Each side selects the Calls tab before its history is read.
        anna.chat.selectTab(HomeTab.Calls)
        ben.chat.selectTab(HomeTab.Calls)
        waitFor("both histories") { anna.chat.callHistory.isNotEmpty() && ben.chat.callHistory.isNotEmpty() }
        // outgoing is true for Anna, who placed the call, and false for Ben, who received it. Each
        // side's peer is the other account.
        assertEquals(listOf(Triple(true, "declined", ben.user.userId)), anna.chat.callHistory.map { Triple(it.outgoing, it.status, it.peerId) })
        assertEquals(listOf(Triple(false, "declined", anna.user.userId)), ben.chat.callHistory.map { Triple(it.outgoing, it.status, it.peerId) })
        // A single call leaves nothing more to page in, so the history counts as complete.
        assertTrue(anna.chat.callHistoryComplete)
    }

    @Test
    fun `a contact name renames the partner in one's own chat list until it is cleared`() {
        val (anna, ben) = pair()
        ben.direct().sendText("Hi")
        waitFor("Anna's chat list") { anna.chat.conversations.isNotEmpty() }
        // The spaces around the name are trimmed, as Anna's list then shows "Benny".
        val name = mutableStateOf(" Benny ")
        val error = mutableStateOf("")

        runBlocking { SetContactNameAction(anna.container, anna.direct(), name, anna, {}, error).runSuspend() }
        waitFor("the contact name") { anna.chat.conversations.single().partner.displayName == "Benny" }
        // An empty name clears the contact name, and the partner's own display name returns.
        name.value = ""
        runBlocking { SetContactNameAction(anna.container, anna.direct(), name, anna, {}, error).runSuspend() }
        waitFor("the partner's own name") { anna.chat.conversations.single().partner.displayName == "ben" }
        // error stays empty through both saves.
        assertEquals("", error.value)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `a click on a chat row of the forward picker selects it as a target and a second click drops it`() {
        val (anna, ben) = pair()
        anna.direct().sendText("hello")
        waitFor("Anna's chat list") { anna.chat.items.isNotEmpty() }
        val items = anna.chat.items
        val selected = mutableStateOf<Set<ChatTarget>>(emptySet())
        val scene = ImageComposeScene(400, 200) {
            // One row is built per chat-list item. selected is the set of targets the picker
            // toggles.
            val rows = ChatListItemRenderer(items, anna, anna.container, selected)
            LazyColumn { items(items.size) { rows(this, it, currentComposer, 0) } }
        }
        // Rendering before the click and again 1,000,000 ns after it lets the press reach the row
        // and lets the state change recompose.
        fun click(time: Long) {
            scene.render(time)
            // The point (100, 20) falls in the first row of the 400×200 scene, which is Anna's
            // only chat, the one with Ben.
            scene.sendPointerEvent(PointerEventType.Press, Offset(100f, 20f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(100f, 20f))
            scene.render(time + 1_000_000)
        }

        click(0)
        assertEquals(setOf(ChatTarget.Direct(ben.user.userId)), selected.value)
        // The second click, at 100 ms of scene time, drops the target again.
        click(100_000_000)
        assertEquals(emptySet<ChatTarget>(), selected.value)
        scene.close()
    }

    @Test
    fun `an attachment the uploader refuses stays marked failed and can be removed`() {
        val (anna, ben) = pair()
        val chat = anna.direct()
        // A .exe file is refused by the uploader, so its line stays marked Failed.
        chat.attachment = Attachment.AsFile(File(dir, "tool.exe").apply { writeBytes(ByteArray(10)) })
        chat.submitInput()
        waitFor("the failed send") { chat.messages.singleOrNull()?.state == SendStatus.Failed }

        // Removing the failed line takes it out of the chat on Anna's side.
        chat.removeMessage(chat.messages.single())
        assertTrue(chat.messages.isEmpty())
        chat.sendText("after")
        // Ben gets only "after", so the refused upload never reached him.
        waitFor("Ben to get only the text") { ben.direct().messages.map { it.text } == listOf("after") }
    }

    @Test
    fun `the direct chat's info pane reads the partner's profile and the friendship`() {
        val (anna, ben) = pair()
        val api = anna.container.apiClient.api
        // Only Anna has sent a request, so the friendship reads outgoing from her side.
        runBlocking { api.requestFriend(ben.user.userId) }
        val profile = mutableStateOf<UserProfile?>(null)
        val friendship = mutableStateOf<String?>(null)

        runBlocking {
            // Both fetchers run in the runBlocking scope and write into the states they are given.
            ProfileFetcher(api, anna.direct(), profile)(this)
            FriendStateFetcher(api, anna.direct(), friendship)(this)
        }
        // The username comes back with a leading @.
        assertEquals("@ben", profile.value?.username)
        assertEquals("outgoing", friendship.value)
    }

    @Test
    fun `a reaction to a direct message shows on both sides`() {
        val (anna, ben) = pair()
        anna.direct().sendText("Good news")
        waitFor("Ben to see it") { ben.direct().messages.any { it.id > 0 } }
        // Takes the first of the formatter's reaction keys.
        val key = MessageFormatter.getReactionKeys().first()
        ben.direct().saveNote(ben.direct().messages.single(), key)
        waitFor("Anna to see Ben's reaction") { anna.direct().messages.single().reactions == listOf(LineReaction(key, 1)) }
        // On Ben's side, myReaction holds the key he chose.
        assertEquals(key, ben.direct().messages.single().myReaction)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `a conversation draws the picture, the sticker and the gift it receives`() {
        val (anna, ben) = pair()
        val chat = anna.direct()
        // A 40×40 solid blue PNG, so pure blue appears in the render.
        val blue = File(dir, "blue.png").also { file ->
            ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = java.awt.Color.BLUE; fillRect(0, 0, 40, 40) } }, "png", file)
        }
        chat.attachment = Attachment.Media(blue)
        chat.submitInput()
        runBlocking { StickerCache.refreshPacks(anna.container.apiClient.api) }
        chat.sendText("<sticker.cats.wave>")
        // Anna is given 100 coins in the store, under its lock, so the gift can be paid for.
        synchronized(server.store) { server.store.userByEmail("anna@example.com")!!.coins = 100 }
        val heart = com.belvalor.shared.domain.model.StreamGiftItem(code = "heart")
        // The gift arrives as Ben's third message, after the picture and the sticker.
        runBlocking { SendGiftAction(anna.container.apiClient.api, ben.user.userId, heart, "ben", mutableStateOf(""), mutableStateOf(false), anna, anna.container, {}, mutableStateOf(null), mutableStateOf(true)).runWithScope(this) }
        waitFor("Ben's three messages") { ben.direct().messages.size == 3 }

        // The picture's blue, the sticker's orange and the heart gift's pink, each its art's own colour.
        val colours = listOf(0xFF0000FF, 0xFFF5A623, 0xFFE0245E).map { it.toInt() }
        // The scene lives on the window's UI thread, where the list's scroll to the newest message resumes its layout.
        val scene = runBlocking(Dispatchers.Main) { ImageComposeScene(800, 900) { Conversation(ben.direct(), ben) } }
        // Each check renders again on Main at the current nanoTime. Art that loads after the first
        // frame is therefore still caught once it is drawn.
        waitFor("the art drawn") {
            val pixels = runBlocking(Dispatchers.Main) {
                val bitmap = scene.render(System.nanoTime()).toComposeImageBitmap()
                IntArray(bitmap.width * bitmap.height).also { bitmap.readPixels(it) }.toSet()
            }
            colours.all { it in pixels }
        }
        runBlocking(Dispatchers.Main) { scene.close() }
    }

    @Test
    fun `a voice note sent by the partner is fetched and decoded by the player`() {
        val (anna, ben) = pair()
        val wav = File(dir, "note.wav")
        // 24,000 bytes of 16-bit mono at 8000 Hz take 2 bytes a frame, which gives 12,000 frames,
        // or 1.5 s; that matches the 1500 ms the player should report.
        val samples = ByteArray(2 * 8000 * 3 / 2) { if (it % 40 < 20) 40 else -40 }
        // The format is signed little-endian PCM at 8000 Hz, with the frame length of 12000
        // matching the byte count.
        AudioSystem.write(AudioInputStream(samples.inputStream(), AudioFormat(8000f, 16, 1, true, false), 12000), AudioFileFormat.Type.WAVE, wav)
        anna.direct().sendVoice(VoiceRecording(wav, 1500, listOf(5, 20, 31, 8)))
        waitFor("Ben to get the voice note") { ben.direct().messages.any { it.voice != null } }
        val line = ben.direct().messages.single()

        // Without a sound card the line can't open, but the note's length comes from decoding it first.
        VoicePlayer.play(line.mediaUri!!, line.voice!!.durationMs, scope) {}
        waitFor("the decoded length") { VoicePlayer.duration == 1500 }
        // Stopping the player after the check leaves it idle for other tests.
        VoicePlayer.stop()
        // The waveform arrives as sent.
        assertEquals(listOf(5, 20, 31, 8), line.voice?.waveform)
    }

    @Test
    fun `a world invite arrives as a direct message and its Join asks for the world's password`() {
        val (anna, ben) = pair()
        val api = anna.container.apiClient.api
        runBlocking {
            // Each side sends the other a friend request, which makes them friends before the
            // invite.
            api.requestFriend(ben.user.userId).requireData()
            ben.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        }
        // The world has a password, so joining it has to ask for one.
        val world = runBlocking { api.openMinecraftWorld(OpenMinecraftWorldRequest("Castle", password = "pw")).requireData() }
        runBlocking {
            // The invite goes to Ben alone.
            WorldInviteSender(api, world.id, mutableStateOf(setOf(ben.user.userId)), anna, anna.container, mutableStateOf(emptySet()), mutableStateOf(true))(this)
        }
        waitFor("the invite in Ben's chat") { ben.direct().messages.any { it.worldInvite != null } }
        val invite = ben.direct().messages.single().worldInvite!!
        // open is true for the invite Ben receives.
        assertEquals(Triple("Castle", "anna", true), Triple(invite.worldName, invite.hostName, invite.open))

        runBlocking { WorldInviteJoinJob(ben, invite).runSuspend() }
        // The prompt is up once the join state names the world and the session manager is no
        // longer busy.
        waitFor("the password prompt") { ben.sessionManager.joinState?.world?.id == world.id && !ben.sessionManager.busy }
    }

    @Test
    fun `a friendship accepted on one account appears in both chat lists without a refresh`() {
        // Both controllers start collecting events, and neither refreshes afterwards, so the new
        // rows can only come from those events.
        val anna = controller("anna").apply { eventHandler.startCollecting() }
        val ben = controller("ben").apply { eventHandler.startCollecting() }
        val api = ben.container.apiClient.api
        runBlocking { anna.container.apiClient.api.requestFriend(ben.user.userId).requireData() }
        // Ben reads the pending request's id from friendState, which the !! requires to be
        // present.
        val request = runBlocking { api.friendState(anna.user.userId).requireData() }.requestId!!
        runBlocking { api.respondFriendRequest(request, FriendRequestResponse(true)).requireData() }
        // Friend rows are keyed "friend:" plus the user's id.
        waitFor("Ben among Anna's chats") { anna.chat.items.any { it.key == "friend:${ben.user.userId}" } }
        waitFor("Anna among Ben's chats") { ben.chat.items.any { it.key == "friend:${anna.user.userId}" } }
    }

    @Test
    fun `the chat list's last message follows an edit and a delete for everyone`() {
        val (anna, ben) = pair()
        val last = { anna.chat.conversations.singleOrNull()?.lastMessage?.text }
        ben.direct().sendText("frist")
        waitFor("the first preview") { last() == "frist" }
        // Editing starts from the sent line; the new text is typed in and submitted like any
        // input.
        ben.direct().startEditing(ben.direct().messages.single())
        ben.direct().onInputChanged(TextFieldValue("first"))
        ben.direct().submitInput()
        waitFor("the edited preview") { last() == "first" }
        ben.direct().sendText("oops")
        // The wait also needs an id above zero, so the delete that follows names a stored message.
        waitFor("the newest preview") { last() == "oops" && ben.direct().messages.last().id > 0 }
        // Deleting the newest line for everyone moves the preview back to the edited "first".
        ben.direct().removeMessages(listOf(ben.direct().messages.last().id), true)
        waitFor("the preview after the delete") { last() == "first" }
        // The row names a sticker instead of showing its tag.
        ben.direct().sendText("<sticker.cats.wave>")
        waitFor("the sticker's preview") { last() == "<sticker.cats.wave>" }
        // use closes the scene once the block is done.
        ImageComposeScene(400, 100) { connectEntry(anna.chat.conversations.single(), anna) }.use { scene ->
            scene.render()
            assertTrue("Sticker" in scene.texts(), scene.texts().toString())
        }
    }

    @Test
    fun `a chat list row draws the emoji of a direct and a community preview, not their tags`() {
        val (anna, ben) = pair()
        val api = anna.container.apiClient.api
        runBlocking {
            val club = api.createCommunity(CreateCommunityRequest("Pickle club", "")).requireData()
            // The community gets its own message with the same emoji tag, so both kinds of row are
            // checked.
            api.sendCommunityMessage(club.id, SendCommunityMessageRequest("c1", "yum <emodzi.21>")).requireData()
        }
        // The refresh brings the new community into Anna's list.
        anna.chat.refresh()
        ben.direct().sendText("hi <emodzi.21>")
        waitFor("both previews") {
            anna.chat.conversations.singleOrNull()?.lastMessage?.text == "hi <emodzi.21>" && anna.chat.communityChats.singleOrNull()?.lastMessage == "yum <emodzi.21>"
        }
        ImageComposeScene(400, 200) {
            Column {
                connectEntry(anna.chat.conversations.single(), anna)
                connectEntry(anna.chat.communityChats.single(), anna)
            }
        }.use { scene ->
            scene.render()
            val texts = scene.texts()
            // No text may keep the raw tag, and exactly two must end in " [emoji]", one for each
            // row.
            assertTrue(texts.none { "<emodzi" in it } && texts.count { it.endsWith(" [emoji]") } == 2, texts.toString())
        }
    }

    @Test
    fun `the recording bar's clock runs while a voice note records, and its Send posts the note once`() {
        val (anna, ben) = pair()
        // English makes the button labels match "Voice message" and "Send".
        anna.container.changeLanguage(AppLanguage.English)
        // TestMicrophone stands in for the sound card while recording. The finally block turns it
        // off again so other tests see it inactive.
        TestMicrophone.active = true
        try {
            // The bar's poll and the clicks share the window's UI thread, as in the program.
            val ui = { block: () -> Unit -> runBlocking(Dispatchers.Main) { block() } }
            // The scene's own coroutines also run on Dispatchers.Main, so the bar's clock updates
            // on the same thread as the clicks.
            val scene = runBlocking(Dispatchers.Main) { ImageComposeScene(800, 200, coroutineContext = Dispatchers.Main) { ChatInputBar(anna.direct(), anna) } }
            // press finds the last node whose click action has the given label and invokes that
            // action on Main.
            val press = { label: String -> ui { scene.nodes().last { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }.config[SemanticsActions.OnClick].action!!() } }
            ui { scene.render() }
            press("Voice message")
            // The scene is rendered again on every check until the clock reads 0:01, so at least a
            // second of recording has passed before Send.
            waitFor("the clock at 0:01") { runBlocking(Dispatchers.Main) { scene.render(); "0:01" in scene.texts() } }
            press("Send")
            waitFor("the note at Ben's") { ben.direct().messages.any { it.voice != null } }
            ui { scene.close() }
        } finally {
            TestMicrophone.active = false
        }
        // No toast means the record-and-send path raised no error.
        assertNull(anna.toast)
    }

    companion object {
        init {
            // This runs once when the class is loaded, before any test instance exists, so
            // pickle.dataDir points at a fresh temporary directory for every test in the class.
            System.setProperty("pickle.dataDir", Files.createTempDirectory("chat-data").toString())
        }
    }
}
