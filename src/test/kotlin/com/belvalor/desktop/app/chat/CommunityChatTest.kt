/*
 * Drives two or three signed-up AppController accounts to check community chat end to end. It
 * covers creating, finding and joining a community openly, by request or by invite link, along
 * with live messages, forwards, topics, slow mode, moderation, events, channel posts, automod,
 * reports and custom roles. The helpers give each account a started chat with its socket live,
 * create a community through the create dialog's own task, and pair the owner with a second
 * account already viewing it. Tests call the UI's action objects under runBlocking, read results
 * from the Compose states they hand in, and use waitFor while pushes reach the other account.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.ui.connect.renderConversationRow
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belvalor.shared.data.network.SetCommunityCustomRoleRequest
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.ui.components.PictureUpload
import com.belvalor.desktop.ui.connect.AddCommunityMemberAction
import com.belvalor.desktop.ui.connect.BanMemberAction
import com.belvalor.desktop.ui.connect.CreateCommunityEventJob
import com.belvalor.desktop.ui.connect.CreateCommunityTask
import com.belvalor.desktop.ui.connect.CreateInviteCoroutine
import com.belvalor.desktop.ui.connect.CreatePostLambda
import com.belvalor.desktop.ui.connect.CreateTopicAction
import com.belvalor.desktop.ui.connect.InviteLinkParser
import com.belvalor.desktop.ui.connect.JoinCommunityAction
import com.belvalor.desktop.ui.connect.KickMemberAction
import com.belvalor.desktop.ui.connect.MuteMemberAction
import com.belvalor.desktop.ui.connect.RequestCommunityJoinAction
import com.belvalor.desktop.ui.connect.SaveAutomodAction
import com.belvalor.desktop.ui.connect.SaveRoleAction
import com.belvalor.desktop.ui.connect.UnbanMemberAction
import com.belvalor.desktop.ui.connect.loadReports
import com.belvalor.desktop.ui.connect.resolveReport
import com.belvalor.desktop.ui.connect.SavePermissionsAction
import com.belvalor.desktop.ui.connect.SetEventGoingLauncher
import com.belvalor.desktop.ui.connect.loadCommunityEvents
import com.belvalor.desktop.ui.connect.loadRecentChannelPosts
import com.belvalor.desktop.ui.connect.SetMemberRoleAction
import com.belvalor.desktop.ui.connect.UpdateCommunityProfileJob
import com.belvalor.desktop.ui.connect.UpdateInviteCoroutine
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.CommunityAutomod
import com.belvalor.shared.data.network.CommunityBan
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.CommunityRole
import com.belvalor.shared.domain.model.CommunityReport
import com.belvalor.shared.data.network.CommunityInvite
import com.belvalor.shared.data.network.CommunityMember
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.serverErrorCode
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test

// The window runs the chat on its one UI thread; a pool would interleave a send with a refresh.
class CommunityChatTest : StandInTest(Dispatchers.Main) {
    /**
     * Builds an account's controller and starts its chat. Waiting for isRealtime before returning
     * means every test begins with the socket up, so later waits on the other account's view only
     * wait for pushed updates to arrive.
     */
    private fun controller(name: String): AppController = signedUpController(server, scope, name).apply {
        chat.onStart()
        waitFor("$name's socket") { isRealtime() }
    }

    /**
     * Casts the open chat to a community view model; the cast fails if any other kind of chat is
     * open, so use it only after a community has been opened.
     */
    private val AppController.community get() = chat.activeChat as CommunityChatViewModel

    /**
     * Reduces the open community's messages to (mine, text) pairs, in list order. A line reads
     * true on its sender's side and false on everyone else's, so the same send gives different
     * pairs on the two accounts.
     */
    private fun AppController.texts() = community.messages.map { it.mine to it.text }

    /** The create dialog's task: the new community opens, owned, and is listed among the chats. */
    private fun AppController.create(name: String): Community {
        // The task reports a failure by writing this state, so a null value afterwards means the
        // creation went through.
        val error = mutableStateOf<String?>(null)
        runBlocking {
            // The task runs in the runBlocking scope, and runBlocking returns only once coroutines
            // started in that scope have finished, so the error state is final by the time it is
            // checked.
            CreateCommunityTask(container, mutableStateOf(name), mutableStateOf("About"), mutableStateOf(""), this@create, {}, error, mutableStateOf(true))
                .runWithScope(this)
        }
        assertNull(error.value)
        // The community opens after the task returns, so the test waits for it. The as? cast keeps
        // the check false, rather than throwing, while some other chat is still shown.
        waitFor("the new community to open") { (chat.activeChat as? CommunityChatViewModel)?.community?.ownedByMe == true }
        // The !! holds because the wait above has already seen this community as non-null.
        return community.community!!
    }

    /**
     * Shorthand for mutableStateOf, so the long action constructors read as lists of values; the
     * state type comes from the argument or from an explicit type parameter.
     */
    private fun <T> state(value: T) = mutableStateOf(value)

    /** Manage → Save: [picture] (if any) as the avatar and cover, and whether the community is private. */
    private fun AppController.saveProfile(community: Community, picture: File?, private: Boolean) = runBlocking {
        // The same picture state fills both file slots, and a null picture leaves both empty. The
        // job runs inside runBlocking, so the save has finished when the helper returns and
        // callers can check the result straight away.
        UpdateCommunityProfileJob(
            container.apiClient.api, community, state(picture), state<PictureUpload?>(null), state(picture),
            state<PictureUpload?>(null), state(community.name), state(""), state(""), state(""), state(private), state(true), state(true),
            this@saveProfile.community, this@saveProfile, container, state(null), state(true),
        ).invokeWithScope(this)
    }

    /** Anna's new community, with Ben looking at it (and, unless it is private, a member). */
    private fun pair(private: Boolean = false): Pair<AppController, AppController> {
        val anna = controller("anna")
        val ben = controller("ben")
        val community = anna.create("Pickle club")
        // The community is made private before Ben opens it, so his first view already sees a
        // private community. In that case he does not join, and the wait below expects the
        // members-only notice instead.
        if (private) anna.saveProfile(community, null, private = true)
        ben.openCommunity(community.id)
        waitFor("Ben's view of it") { ben.community.community != null }
        // In the public case Ben joins through the API, not through a view-model action, so his
        // open view picks up the membership only once the change reaches it; the wait below covers
        // that delay.
        if (!private) runBlocking { ben.container.apiClient.api.joinCommunity(community.id).requireData() }
        // The chat counts as settled when blockedReason equals the expected value. That value is
        // null for a member of a public community and the members-only notice for a private one he
        // has not joined.
        waitFor("Ben's chat to settle") { ben.community.blockedReason == if (private) "Only members see the chat" else null }
        return anna to ben
    }

    /**
     * Looks a member up by display name in a fresh members call. first throws if no member has
     * that name, which fails the test.
     */
    private fun AppController.member(name: String): CommunityMember =
        runBlocking { container.apiClient.api.communityMembers(community.communityId).requireData() }.first { it.displayName == name }

    /**
     * Sends straight through the API, around the view model's own checks, so the server's own
     * refusal is what gets seen. It returns the server error code from the exception, or null when
     * the send succeeds. The client id is "c-" plus the text, so two calls with the same text
     * reuse one id.
     */
    private fun AppController.sendFails(text: String): String? {
        val code = runCatching { runBlocking { container.apiClient.api.sendCommunityMessage(community.communityId, com.belvalor.shared.data.network.SendCommunityMessageRequest("c-$text", text, topicId = community.selectedTopicId)).requireData() } }
            .exceptionOrNull()
        return code?.serverErrorCode()
    }

    @Test
    fun `a created community is found and joined by another account, and both chat in it live`() {
        val anna = controller("anna")
        val ben = controller("ben")
        val created = anna.create("Pickle club")
        // The chat list fills after the creation itself, so it is awaited rather than asserted.
        waitFor("Anna's community chat list") { anna.chat.communityChats.map { it.name } == listOf("Pickle club") }

        ben.chat.loadCommunities()
        // The !joined condition confirms Ben sees the community as a non-member before he opens
        // it.
        waitFor("Ben to find the community") { ben.chat.communities.any { it.id == created.id && !it.joined } }
        ben.openCommunity(created.id)
        waitFor("Ben's view of it") { ben.community.community != null }
        // Read right after Ben's view has loaded the community, so the join prompt reflects that
        // he is not yet a member.
        assertEquals("Join the community to write", ben.community.blockedReason)
        runBlocking {
            // The first argument is the callback run after joining; reloading Ben's view is what
            // clears his blocked reason in the wait below.
            JoinCommunityAction({ ben.community.reload() }, ben.container.apiClient.api, ben.community.community!!, ben, ben.container).execute(this)
        }
        waitFor("Ben to be a member") { ben.community.blockedReason == null }

        ben.community.sendText("Hi all")
        // Anna sees only Ben's line, marked not hers. Ben's list next has his own line first and
        // Anna's answer second, which checks the order as well as the flags.
        waitFor("Anna to see Ben's message") { anna.texts() == listOf(false to "Hi all") }
        anna.community.sendText("Welcome, Ben")
        waitFor("Ben to see Anna's answer") { ben.texts() == listOf(true to "Hi all", false to "Welcome, Ben") }
        // singleOrNull keeps this false while the list is empty or holds more than one community.
        waitFor("Ben's community chat list") { ben.chat.communityChats.singleOrNull()?.lastMessage == "Welcome, Ben" }
    }

    @Test
    fun `a community's picture and cover saved in Manage show in its chat list and to another account`() {
        val anna = controller("anna")
        val ben = controller("ben")
        val community = anna.create("Pickle club")
        // A 4×4 RGB PNG in a temp file is enough to go through the upload path.
        val picture = File.createTempFile("club", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        anna.saveProfile(community, picture, private = false)
        waitFor("the picture in Anna's chat list") { anna.chat.communityChats.singleOrNull()?.avatarUri != null }
        val seen = runBlocking { ben.container.apiClient.api.community(community.id).requireData() }
        // Both URIs that Ben receives must be among server.store.uploads, so the picture was
        // stored for the avatar and the banner alike; a null URI fails this check.
        assertEquals(listOf(true, true), listOf(seen.avatarUri, seen.bannerUri).map { it in server.store.uploads })
    }

    @Test
    fun `a community message is forwarded into a direct chat, and a direct one into the community`() {
        val (anna, ben) = pair()
        val communityId = anna.community.communityId
        ben.community.sendText("Meet at the lake")
        waitFor("Anna to see it") { anna.texts() == listOf(false to "Meet at the lake") }
        // forward is handed the view model rather than message ids, so the message has to be
        // selected first.
        anna.community.toggleSelection(anna.community.messages.single().id)
        anna.chat.forward(listOf(ChatTarget.Direct(ben.user.userId)), anna.community, "")
        waitFor("the forward in Ben's chats") { ben.chat.conversations.singleOrNull()?.lastMessage?.text == "Meet at the lake" }
        // Anna sends the forward, but forwardedFrom still names Ben as the original sender.
        assertEquals(ben.user.userId, ben.chat.conversations.single().lastMessage?.forwardedFrom?.senderId)

        anna.chat.open(ChatTarget.Direct(ben.user.userId))
        val direct = anna.chat.activeChat as DirectChatViewModel
        waitFor("Anna's direct chat") { direct.messages.isNotEmpty() }
        direct.toggleSelection(direct.messages.single().id)
        // This forward goes the other way, direct chat into community, and carries a non-empty
        // comment, "again".
        anna.chat.forward(listOf(ChatTarget.Group(communityId)), direct, "again")
        // Ben's community then holds his original line, the comment and the forwarded copy, in
        // that order; the comment comes before the copy, and both read as not his.
        waitFor("Ben to see both in the community") { ben.texts() == listOf(true to "Meet at the lake", false to "again", false to "Meet at the lake") }
        // The original sender survives two forwards: the last line still names Ben.
        assertEquals(ben.user.userId, ben.community.messages.last().forwardedFrom?.senderId)
    }

    @Test
    fun `a member leaves the community, and its owner may not`() {
        val (anna, ben) = pair()
        waitFor("Ben's community chat list") { ben.chat.communityChats.isNotEmpty() }
        ben.community.leave()
        // Leaving must both bring back the join prompt and drop the community from Ben's chat
        // list.
        waitFor("Ben to be out") { ben.community.blockedReason == "Join the community to write" && ben.chat.communityChats.isEmpty() }
        anna.community.leave()
        // The owner's leave is refused and shows only as a toast; the assertion after it checks
        // that her membership is unchanged.
        waitFor("the owner's refusal") { anna.toast == "The owner cannot leave — delete the community instead" }
        assertTrue(anna.community.isMember)
    }

    @Test
    fun `a private community lets a requester in once an admin approves`() {
        val (anna, ben) = pair(private = true)
        runBlocking {
            // The plain join runs first, with a no-op callback, on the private community. The
            // request action follows, and its callback stores the community it returns in Ben's
            // view, which is where pendingRequest is read from.
            JoinCommunityAction({}, ben.container.apiClient.api, ben.community.community!!, ben, ben.container).execute(this)
            RequestCommunityJoinAction({ ben.community.updateCommunity(it) }, ben.container.apiClient.api, ben.community.community!!, ben, ben.container).execute(this)
        }
        assertTrue(ben.community.community!!.pendingRequest)
        val api = anna.container.apiClient.api
        // single also checks that Ben's request is the only pending one.
        val request = runBlocking { api.communityJoinRequests(anna.community.communityId).requireData() }.single()
        assertEquals("ben", request.displayName)
        // DecideCommunityJoinRequest(true) approves the request. Ben runs no action of his own
        // afterwards, so the wait relies on the approval reaching his view.
        runBlocking { api.decideCommunityJoinRequest(anna.community.communityId, request.userId, com.belvalor.shared.data.network.DecideCommunityJoinRequest(true)) }
        waitFor("Ben to be let in") { ben.community.isMember && ben.community.blockedReason == null }
    }

    @Test
    fun `an invite link lets its holder join until it is switched off`() {
        val anna = controller("anna")
        val ben = controller("ben")
        val carl = controller("carl")
        anna.create("Pickle club")
        val invites = state<List<CommunityInvite>>(emptyList())
        runBlocking {
            // The coroutine adds the invite it creates to the invites state, so the list holds
            // exactly one entry afterwards.
            CreateInviteCoroutine(anna.container.apiClient.api, anna.community, state("Friends"), state("1d"), invites, anna, anna.container).run(this)
        }
        val invite = invites.value.single()
        // parseInviteInput gets the full invite URL and must return a Code reference; the cast
        // fails the test for any other kind.
        val code = (InviteLinkParser.parseInviteInput(invite.url) as InviteLinkParser.InviteReference.Code).code
        val joined = runBlocking { ben.container.apiClient.api.acceptCommunityInvite(code).requireData() }
        assertTrue(joined.joined)
        // Run on the active invite, UpdateInviteCoroutine leaves it disabled in the list, as the
        // next assertion shows.
        runBlocking { UpdateInviteCoroutine(anna.container.apiClient.api, anna.community, invite, invites, anna, anna.container).run(this) }
        assertEquals("disabled", invites.value.single().status)
        // Once the invite is disabled, Carl's accept fails with invite_inactive. The use count
        // stays at one, Ben's accept, so a refused accept is not counted.
        val refused = assertThrows<Exception> { runBlocking { carl.container.apiClient.api.acceptCommunityInvite(code).requireData() } }.serverErrorCode()
        assertEquals("invite_inactive", refused)
        assertEquals(1, invites.value.single().uses)
    }

    @Test
    fun `a read-only topic and slow mode hold members back as their chat shows`() {
        val (anna, ben) = pair()
        runBlocking {
            // The topic is created read-only, as the notice Ben gets next shows.
            CreateTopicAction(anna.container.apiClient.api, anna.community, state("News"), state(true), anna, anna.container).runSuspend(this)
        }
        // loadTopics runs inside the condition, so every retry asks again until the topic shows
        // up.
        waitFor("Ben to see the topic") { ben.community.loadTopics(); ben.community.topics.map { it.name } == listOf("News") }
        ben.community.selectTopic(ben.community.topics.single().id)
        waitFor("the read-only notice") { ben.community.blockedReason == "Only admins write in this topic" }
        // The server enforces the same rule: a direct send into the topic fails with
        // topic_read_only.
        assertEquals("topic_read_only", ben.sendFails("hello"))
        // Anna selects the same topic by Ben's selected id. As owner she gets no blocked reason
        // there.
        anna.community.selectTopic(ben.community.selectedTopicId)
        waitFor("Anna's topic view") { anna.community.blockedReason == null }
        anna.community.sendText("Rules posted")
        waitFor("Ben to see the news") { ben.texts() == listOf(false to "Rules posted") }

        val community = anna.community.community!!
        runBlocking {
            // The "30" text state becomes the community's slow-mode interval in seconds, which Ben
            // then sees as slowModeSeconds 30.
            SavePermissionsAction(
                anna.container, community, state(true), state(true), state(true), state(true), state(false), state(false), state(false),
                state("30"), state(true), state(true), state(true), anna.community, anna,
            ).run(this)
        }
        waitFor("Ben to hear of slow mode") { ben.community.community?.slowModeSeconds == 30 }
        // Selecting null returns to the general chat, which has no topic.
        ben.community.selectTopic(null)
        // The wait also needs hasMore to be false, so the general chat's load has settled before
        // the first send.
        waitFor("Ben back in the general chat") { ben.community.blockedReason == null && !ben.community.hasMore }
        ben.community.sendText("first")
        // After one accepted send, the countdown is above zero and the blocked reason starts with
        // "Slow mode".
        waitFor("the slow-mode countdown") { ben.community.slowModeRemaining > 0 && ben.community.blockedReason!!.startsWith("Slow mode") }
        // A second send within the 30 seconds is refused by the server with slow_mode.
        assertEquals("slow_mode", ben.sendFails("second"))
    }

    @Test
    fun `a reload still in flight for the previous topic is dropped when the topic changes`() {
        val anna = controller("anna")
        val id = anna.create("Pickle club").id
        val api = anna.container.apiClient.api
        val topic = runBlocking {
            // One message goes to the general chat and a topic is created; the next message goes
            // into that topic. Each view therefore has exactly one text of its own to tell them
            // apart.
            api.sendCommunityMessage(id, com.belvalor.shared.data.network.SendCommunityMessageRequest("c1", "In general")).requireData()
            api.createCommunityTopic(id, com.belvalor.shared.data.network.CommunityTopicRequest("News", "", "", false, 0)).requireData()
        }
        runBlocking { api.sendCommunityMessage(id, com.belvalor.shared.data.network.SendCommunityMessageRequest("c2", "In the news", topicId = topic.id)).requireData() }
        // Unconfined, each load sends its request at once; the stand-in answers both only after the switch.
        val chat = CommunityChatViewModel(anna, CoroutineScope(SupervisorJob() + kotlinx.coroutines.Dispatchers.Unconfined), id)
        // Both the general reload and the topic switch start while server.store is locked. If the
        // earlier reload were applied late, "In general" would replace the topic's line.
        synchronized(server.store) {
            chat.reload()
            chat.selectTopic(topic.id)
        }
        // The wait passes as soon as the topic's line shows. The half-second sleep then gives the
        // older reload time to land, and the second check proves it did not overwrite the topic
        // view.
        waitFor("the topic's messages") { chat.messages.map { it.text } == listOf("In the news") }
        Thread.sleep(500)
        assertEquals(listOf("In the news"), chat.messages.map { it.text })
    }

    @Test
    fun `the direct chat's info pane lists the communities both are in`() {
        val (anna, ben) = pair()
        // A second community, with only Anna in it, must be left out of the shared list.
        runBlocking { anna.container.apiClient.api.createCommunity(com.belvalor.shared.data.network.CreateCommunityRequest("Anna only", "")).requireData() }
        ben.chat.open(ChatTarget.Direct(anna.user.userId))
        val common = state<List<com.belvalor.shared.data.network.CommonCommunity>>(emptyList())
        // The fetcher is invoked with the runBlocking scope and writes its result into common.
        runBlocking { com.belvalor.desktop.ui.connect.CommonCommunitiesFetcher(ben.container.apiClient.api, ben.chat.activeChat as DirectChatViewModel, common)(this) }
        // Only the shared community is listed, and its count of 2 is Anna and Ben.
        assertEquals(listOf("Pickle club" to 2), common.value.map { it.name to it.memberCount })
    }

    @Test
    fun `a world's community card joins its community and opens its topic`() {
        val anna = controller("anna")
        val ben = controller("ben")
        val id = anna.create("Pickle club").id
        val api = anna.container.apiClient.api
        val topic = runBlocking { api.createCommunityTopic(id, com.belvalor.shared.data.network.CommunityTopicRequest("Server", "", "", false, 0)).requireData() }
        // The world is linked to both the community and its topic, so the card Ben fetches names
        // both of them.
        val world = runBlocking { api.openMinecraftWorld(com.belvalor.shared.data.network.OpenMinecraftWorldRequest("Meadow", communityId = id, topicId = topic.id)).requireData() }
        // The !! chain fails the test if the details carry no world or no community card.
        val card = runBlocking { ben.container.apiClient.api.minecraftWorldDetails(world.id).requireData() }.world!!.community!!
        assertEquals(listOf("Pickle club", "Server"), listOf(card.communityName, card.topicName))
        val scene = androidx.compose.ui.ImageComposeScene(400, 120) { com.belvalor.desktop.ui.servers.WorldCommunityCard(ben, world.id, card, false) }
        var time = 0L
        // Each frame moves the scene clock on by 50,000,000 ns, which is 50 ms. Delays in the card
        // then advance with the frames, not with wall time.
        fun frame() = scene.render(time).also { time += 50_000_000 }
        // A click is a press and a release at one point. Rendering a frame on every check of the
        // wait keeps the scene recomposing while the result is awaited.
        fun click(what: String, done: () -> Boolean) {
            // The point (30, 64) inside the 400×120 scene is where both the card's Join and the
            // Open that replaces it are clicked.
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, androidx.compose.ui.geometry.Offset(30f, 64f))
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, androidx.compose.ui.geometry.Offset(30f, 64f))
            waitFor(what) { frame(); done() }
        }
        // The card's Join and then, in its place, Open the chat.
        waitFor("the card's membership check") { frame(); time > 1_000_000_000 }
        // Joining is confirmed by a fresh community call, not by the card.
        click("Ben to join") { runBlocking { ben.container.apiClient.api.community(id).requireData() }.joined }
        // Five more frames, 250 ms of scene time, let the card swap Join for Open before the
        // second click.
        repeat(5) { frame() }
        click("the chat to open") { ben.chat.activeChat is CommunityChatViewModel }
        // The scene is closed before the last wait; the opened chat belongs to Ben's controller,
        // not to the scene.
        scene.close()
        // Opening from the card must select the world's topic and leave Ben a member who can
        // write.
        waitFor("Ben in the world's topic") { ben.community.communityId == id && ben.community.selectedTopicId == topic.id && ben.community.isMember && ben.community.blockedReason == null }
    }

    @Test
    fun `members can be muted, made admin, kicked and banned`() {
        val (anna, ben) = pair()
        val api = anna.container.apiClient.api
        // The member record is fetched fresh through anna.member, so the action acts on Ben's
        // current membership.
        runBlocking { MuteMemberAction(api, anna.community, anna.member("ben"), 60).runSuspend() }
        waitFor("Ben's muted notice") { ben.community.blockedReason == "You are muted" }
        // The server also refuses a direct send with muted, not just Ben's view.
        assertEquals("muted", ben.sendFails("hi"))
        // Anna's own record, as Ben sees it, has no mutedUntil, so the mute touched only Ben.
        assertNull(runBlocking { ben.container.apiClient.api.communityMembers(ben.community.communityId).requireData() }.first { it.displayName == "anna" }.mutedUntil)

        // Ben is promoted; the wait takes canManageTopics as the sign that his new rights have
        // reached his view.
        runBlocking { SetMemberRoleAction(api, anna.community, anna.member("ben"), false).runSuspend() }
        waitFor("Ben's admin rights") { ben.community.canManageTopics() }
        // As admin, Ben still cannot kick the owner: the server refuses with role_too_low.
        val refused = assertThrows<Exception> { runBlocking { KickMemberAction(ben.container.apiClient.api, ben.community, ben.member("anna")).runSuspend() } }.serverErrorCode()
        assertEquals("role_too_low", refused)

        runBlocking { KickMemberAction(api, anna.community, anna.member("ben")).runSuspend() }
        waitFor("Ben out") { !ben.community.isMember }
        // After the kick, Ben rejoins through the API, so the ban that follows acts on a current
        // member.
        runBlocking { ben.container.apiClient.api.joinCommunity(ben.community.communityId).requireData() }
        // The reason is given with spaces around it; the ban list shows it stored as "spam".
        runBlocking { BanMemberAction(api, anna.community, anna.member("ben"), state(" spam ")).runSuspend() }
        assertEquals(listOf("spam"), runBlocking { api.communityBans(anna.community.communityId).requireData() }.map { it.reason })
        // While banned, Ben's join fails with community_banned.
        val banned = assertThrows<Exception> { runBlocking { ben.container.apiClient.api.joinCommunity(ben.community.communityId).requireData() } }.serverErrorCode()
        assertEquals("community_banned", banned)
        val bans = state<List<CommunityBan>>(emptyList())
        // The unban is given the single ban from a fresh list. The bans state is what the action
        // writes, and it is empty afterwards.
        runBlocking { UnbanMemberAction(api, anna.community, api.communityBans(anna.community.communityId).requireData().single(), bans, state(false), anna, anna.container).runSuspend(this) }
        assertEquals(emptyList<CommunityBan>(), bans.value)
        // Once unbanned, Ben can join again.
        assertTrue(runBlocking { ben.container.apiClient.api.joinCommunity(ben.community.communityId).requireData() }.joined)
    }

    @Test
    fun `events are created by a manager, marked going by members and deleted`() {
        val (anna, ben) = pair()
        val error = state<String?>(null)
        val created = state(false)
        // 86,400 seconds puts the event one day ahead; Instant.toString passes it as an ISO-8601
        // UTC string.
        val startsAt = Instant.now().plusSeconds(86_400).toString()
        runBlocking {
            // The third text state comes back later as the event's place title. The first callback
            // sets created, so both the null error and true created confirm success.
            CreateCommunityEventJob(anna.container, anna.community, startsAt, state("LAN party"), state("Bring snacks"), state("mc.example"), { created.value = true }, {}, error)
                .invokeWithScope(this)
        }
        assertNull(error.value)
        assertTrue(created.value)
        // Ben's pendingEditCount rising is the sign that the new event reached his view.
        waitFor("Ben to hear of the event") { ben.community.pendingEditCount > 0 }

        val upcoming = state<List<CommunityEvent>>(emptyList())
        val canManage = state(true)
        // load wraps the events query so it can be run again after the delete. canManage starts
        // true, so the false read afterwards shows that the load wrote it for Ben.
        val load = { runBlocking { loadCommunityEvents(ben.container.apiClient.api, ben.community, upcoming, state(emptyList()), canManage, ben, ben.container, state(true)) } }
        load()
        assertEquals(listOf("LAN party" to "mc.example"), upcoming.value.map { it.title to it.place?.title })
        assertEquals(false, canManage.value)
        // The launcher starts work on the test's scope and does not block, so the test waits until
        // both going and a count of one are seen.
        SetEventGoingLauncher(scope, ben.container.apiClient.api, ben.community, upcoming.value.single(), upcoming, ben, ben.container).invoke()
        waitFor("Ben going") { upcoming.value.single().going && upcoming.value.single().goingCount == 1 }

        // Ben, as a plain member, is refused. The job turns the refusal into the permissions
        // message in error.
        runBlocking { CreateCommunityEventJob(ben.container, ben.community, startsAt, state("Mine"), state(""), state(""), {}, {}, error).invokeWithScope(this) }
        assertEquals("Not enough permissions for this action", error.value)
        runBlocking { anna.container.apiClient.api.deleteCommunityEvent(anna.community.communityId, upcoming.value.single().id) }
        load()
        // After Anna deletes the event, reloading leaves the upcoming list empty.
        assertEquals(emptyList<CommunityEvent>(), upcoming.value)
    }

    @Test
    fun `the channel takes posts from those who may post and shows them to members`() {
        val (anna, ben) = pair()
        val posts = state<List<Long>>(emptyList())
        val canPost = state(false)
        val draft = state("Season two starts Friday")
        val refreshing = state(true)
        runBlocking {
            // posts holds post ids; their texts live in the controller's postFeed.posts, which is
            // how Ben's check below reads them.
            CreatePostLambda(anna.container.apiClient.api, anna.community, state(emptyList<File>()), draft, anna, posts, state(false), state(false), anna.container, canPost, refreshing)
                .runSuspending(this)
        }
        assertEquals("", draft.value)
        assertEquals(false, refreshing.value)
        assertTrue(canPost.value)
        // A rising newMessageCount shows Ben's view heard of the new post.
        waitFor("Ben to hear of the post") { ben.community.newMessageCount > 0 }

        val benPosts = state<List<Long>>(emptyList())
        val benCanPost = state(true)
        // benCanPost starts true, so the false after the load shows that the load set it.
        runBlocking { loadRecentChannelPosts(ben.container.apiClient.api, ben.community, ben, benPosts, state(false), state(false), ben.container, benCanPost, null) }
        assertEquals(listOf("Season two starts Friday"), benPosts.value.map { ben.postFeed.posts.getValue(it).text })
        assertEquals(false, benCanPost.value)
        runBlocking {
            CreatePostLambda(ben.container.apiClient.api, ben.community, state(emptyList<File>()), state("Mine"), ben, benPosts, state(false), state(false), ben.container, benCanPost, state(true))
                .runSuspending(this)
        }
        // Ben's attempt adds nothing: his list still holds only Anna's one post.
        assertEquals(1, benPosts.value.size)
    }

    @Test
    fun `community messages take reactions and pins, and are deleted for everyone only by their sender or a moderator`() {
        val (anna, ben) = pair()
        ben.community.sendText("Hi all")
        waitFor("Anna to see it") { anna.texts() == listOf(false to "Hi all") }
        val message = anna.community.messages.single()
        // saveNote with a key is how a reaction is given; Ben's line then shows a single "like"
        // with a count of one.
        anna.community.saveNote(message, "like")
        waitFor("Ben to see the reaction") { ben.community.messages.singleOrNull()?.reactions?.map { it.value to it.count } == listOf("like" to 1) }
        anna.community.pinMessage(message)
        // Pinned messages are read from pendingMessages, matched by message id on Ben's side.
        waitFor("the pin") { ben.community.pendingMessages.map { it.id } == listOf(message.id) }

        anna.community.sendText("From the owner")
        waitFor("Ben to see Anna's message") { ben.texts().size == 2 }
        val annas = ben.community.messages.last()
        // The true flag asks for a delete for everyone, which Ben may not do to Anna's message.
        assertEquals("message_delete_forbidden", runCatching {
            runBlocking { ben.container.apiClient.api.deleteCommunityMessages(ben.community.communityId, com.belvalor.shared.data.network.DeleteCommunityMessagesRequest(listOf(annas.id), true)).requireSuccess() }
        }.exceptionOrNull()?.serverErrorCode())
        // As owner, Anna deletes Ben's message for everyone; both sides are left with only her
        // line, marked mine on her side alone.
        anna.community.removeMessages(listOf(message.id), true)
        waitFor("Ben's message gone for everyone") { anna.texts() == listOf(true to "From the owner") && ben.texts() == listOf(false to "From the owner") }
    }

    @Test
    fun `an owner adds a friend to the community`() {
        val anna = controller("anna")
        val ben = controller("ben")
        runBlocking {
            // Each side sends the other a friend request, which makes them friends, as Anna's
            // friends list then shows.
            anna.container.apiClient.api.requestFriend(ben.user.userId).requireData()
            ben.container.apiClient.api.requestFriend(anna.user.userId).requireData()
        }
        anna.create("Pickle club")
        anna.chat.refresh()
        waitFor("Anna's friends") { anna.chat.friends.map { it.userId } == listOf(ben.user.userId) }
        val added = state<Set<String>>(emptySet())
        // The action records the added user's id in added.
        runBlocking { AddCommunityMemberAction(anna.container, anna.community, anna.chat.friends.single(), added, anna).runSuspend(this) }
        assertEquals(setOf(ben.user.userId), added.value)
        waitFor("Ben's community chat list") { ben.chat.communityChats.map { it.name } == listOf("Pickle club") }
    }

    @Test
    fun `automoderation stops a banned word, and a reported message is reviewed`() {
        val (anna, ben) = pair()
        val api = anna.container.apiClient.api
        // rawWords holds the words as entered, and the saved copy's words must come back as the
        // same list.
        val automod = CommunityAutomod(rawWords = listOf("spoiler"))
        val edited = state<CommunityAutomod?>(automod)
        val saved = state<CommunityAutomod?>(null)
        runBlocking { SaveAutomodAction(api, anna.community, automod, anna, anna.container, edited, saved).runSuspend(this) }
        assertEquals(listOf("spoiler"), saved.value?.words)
        // Matching ignores case: "SPOILER" inside a longer text is blocked by the word "spoiler".
        assertEquals("automod_blocked", ben.sendFails("a big SPOILER here"))
        // The block is logged once, under the rule "words".
        assertEquals(listOf("words"), runBlocking { api.communityAutomodLog(anna.community.communityId).requireData() }.map { it.rule })

        ben.community.sendText("buy cheap coins")
        waitFor("Anna to see it") { anna.texts() == listOf(false to "buy cheap coins") }
        // The report names the message by its id as a string, with the kind community_message and
        // the reason spam.
        runBlocking { anna.postFeed.submitReport(anna.community.messages.single().id.toString(), "community_message", listOf("spam"), "") }
        val reports = state<List<CommunityReport>?>(null)
        // loadReports launches on scope, so the result is awaited. The state starts null so that
        // "not loaded yet" differs from an empty list.
        loadReports(scope, api, anna.community, reports, anna, anna.container)
        waitFor("the report") { reports.value?.map { it.authorDisplayName to it.status } == listOf("ben" to "pending") }
        // resolveReport also launches on scope; the wait reads its result from the same reports
        // state.
        resolveReport(scope, api, anna.community, reports.value!!.single(), reports, anna, anna.container)
        waitFor("the report resolved") { reports.value?.single()?.status == "resolved" }
    }

    @Test
    fun `custom roles are made only by those who manage roles, and a given one shows on its member's lines`() {
        val (anna, ben) = pair()
        val roles = state<List<CommunityRole>>(emptyList())
        val selected = state<CommunityRole?>(CommunityRole())
        // save builds a new role with a fixed colour and the manage_topics permission, acting as
        // whichever controller it is given.
        val save = { controller: AppController, name: String ->
            runBlocking {
                SaveRoleAction(CommunityRole(), state(name), state("#78F058"), state(setOf("manage_topics")), controller.container.apiClient.api, controller.community, selected, roles, state(emptyList()), controller, controller.container).run(this)
            }
        }
        save(anna, "Mods")
        assertEquals(listOf("Mods" to listOf("manage_topics")), roles.value.map { it.name to it.permissions })
        // A successful save clears the selected role to null.
        assertNull(selected.value)
        // selected is reset so Ben's save can be seen to leave it untouched.
        selected.value = CommunityRole()
        save(ben, "Mine")
        // Ben, who cannot manage roles, adds nothing: the list still holds only Mods, and selected
        // keeps the fresh CommunityRole.
        assertEquals(listOf("Mods"), roles.value.map { it.name })
        assertEquals(CommunityRole(), selected.value)

        // The role is given from the phone; Ben's line shows his violet frame round his avatar and the role in its colour.
        runBlocking { anna.container.apiClient.api.setCommunityCustomRole(anna.community.communityId, ben.user.userId, SetCommunityCustomRoleRequest(roles.value.single().id)).requireSuccess() }
        // The avatar frame is set directly on the user in the store, under its lock.
        synchronized(server.store) { server.store.user(ben.user.userId)!!.avatarFrameId = "pickle_neon_violet" }
        ben.community.sendText("Hi")
        waitFor("Anna to see Ben's line") { anna.community.messages.isNotEmpty() }
        val line = anna.community.messages.single()
        assertEquals("Mods" to "#78F058", line.roleName to line.roleColor)
        // The scene is built and rendered on Dispatchers.Main, the same thread the program's UI
        // uses.
        val scene = runBlocking(Dispatchers.Main) { ImageComposeScene(400, 120) { renderConversationRow(line, false, anna.community, anna, false) } }
        val pixels = runBlocking(Dispatchers.Main) {
            val bitmap = scene.render().toComposeImageBitmap()
            // Every distinct ARGB value in the render is collected, so the colour check only asks
            // whether a colour appears anywhere.
            IntArray(bitmap.width * bitmap.height).also { bitmap.readPixels(it) }.toSet()
        }
        // The row must show the sender's name, the role name and "B".
        assertTrue(listOf("ben", "Mods", "B").all { it in scene.texts() }, scene.texts().toString())
        // 0xFF78F058 is the role colour #78F058 with full alpha. toInt keeps the same 32 bits as
        // the signed Int values that readPixels fills in.
        assertTrue(listOf(0xFFB44BFF, 0xFF78F058).all { it.toInt() in pixels })
        runBlocking(Dispatchers.Main) { scene.close() }
    }
}
