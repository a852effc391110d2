/*
 * Runs moderation and admin jobs through the controllers of signed-up accounts against an
 * in-process server, then checks the outcome in the server's store or through the client API. A
 * controller's actions return before their work lands, so each check waits on the state it
 * expects. Its busy flag, lists and toast are that state. The section in reportCategory decides
 * which list refresh loads, so it is set before each refresh. Some tests render ModerationScreen
 * or FrozenScreen in an ImageComposeScene and drive it by text, clicks and typed fields. Store
 * reads hold the store's lock because server threads write it.
 */
package com.belvalor.desktop.app.moderation

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.app.signedUpController
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belvalor.desktop.app.click
import com.belvalor.desktop.app.nodes
import com.belvalor.desktop.app.type
import com.belvalor.desktop.app.texts
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.app.notifications.NotificationTextFormatter
import com.belvalor.desktop.ui.moderation.ModerationScreen
import com.belvalor.desktop.ui.screens.FrozenScreen
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.PageState
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.until
import com.belvalor.shared.domain.model.ReportRequest
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.BanAppealRequest
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.requireData
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.Ban
import stubs.backend.ContentRecord

/**
 * The staff map gives the moderator and admin roles to the accounts made as Anna and Alma. Every
 * other account stays a plain user, as the role checks below confirm.
 */
class ModerationJobTest : StandInTest(Dispatchers.IO, staff = mapOf("anna" to "moderator", "alma" to "admin")) {
    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name)

    @Test
    fun `a moderator reviews a report and a normal account is refused`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        // The plain account reports the moderator directly through the API, so the moderator's
        // queue holds exactly one report.
        boris.container.apiClient.api.submitReport(ReportRequest("user", anna.user.userId, listOf("spam"), "Spams"))
        assertTrue(anna.canModerate())
        assertFalse(boris.canModerate())

        boris.moderation.refresh()
        // A refused refresh shows up as an errorMessage, and reports stays null rather than
        // becoming empty.
        until { boris.moderation.errorMessage != null }
        assertNull(boris.moderation.reports)

        anna.moderation.refresh()
        until { anna.moderation.reports != null }
        val report = anna.moderation.reports!!.single()
        assertEquals("Spams" to "@boris", report.comment to report.reporterUsername)

        // A review from a non-staff account must leave the stored report untouched.
        boris.moderation.reviewReport(report, "resolved", "")
        until { !boris.moderation.busy }
        assertEquals("pending", synchronized(server.store) { server.store.reports.single().status })

        // The note " Warned " is saved trimmed as "Warned". The resolved report leaves the pending
        // list, so reports ends up empty.
        anna.moderation.reviewReport(report, "resolved", " Warned ")
        until { !anna.moderation.busy && anna.moderation.reports?.isEmpty() == true }
        val stored = synchronized(server.store) { server.store.reports.single() }
        assertEquals("resolved" to "Warned", stored.status to stored.resolutionNote)
    }

    @Test
    fun `a moderator freezes an account, sees it in force and lifts it`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        // The target id is padded with spaces to show that it is trimmed. The freeze lasts 24
        // hours.
        anna.moderation.punishTarget(PunishmentType.Freeze, " ${boris.user.userId} ", "Spam", 24)
        until { !anna.moderation.busy }
        assertEquals("Spam", boris.container.apiClient.api.myFreeze().requireData().reason)
        // The signed-in account meets the freeze at its next request, not at its next sign-in.
        boris.postFeed.loadFeed()
        // The frozen account learns of the freeze only when a request fails. Its uiState then
        // switches to PageState.Frozen with the freeze's reason.
        until { (boris.container.uiState as? PageState.Frozen)?.freeze?.reason == "Spam" }

        // Active lists the punishments in force, and Punishments lists their history.
        anna.moderation.reportCategory = ModerationSection.Active
        anna.moderation.refresh()
        until { anna.moderation.activePunishments?.isNotEmpty() == true }
        val freeze = anna.moderation.activePunishments!!.single()
        assertEquals("freeze" to boris.user.userId, freeze.kind to freeze.userId)
        anna.moderation.liftPunishment(freeze)
        until { !anna.moderation.busy && anna.moderation.activePunishments?.isEmpty() == true }
        assertFalse(boris.container.apiClient.api.myFreeze().requireData().frozen)
        anna.moderation.reportCategory = ModerationSection.Punishments
        anna.moderation.refresh()
        // A lifted freeze stays in the history, with reversedAt set.
        until { anna.moderation.punishments?.singleOrNull()?.reversedAt != null }
    }

    @Test
    fun `a freeze's appeal shows in force, a denial keeps the freeze and is final, and an approval lifts it`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        val auth = boris.container.authRepository
        anna.moderation.punishTarget(PunishmentType.Freeze, boris.user.userId, "Spam", 24)
        until { !anna.moderation.busy }
        anna.container.changeLanguage(AppLanguage.English)
        anna.moderation.reportCategory = ModerationSection.Active
        ImageComposeScene(1400, 900) { ModerationScreen(anna) }.use { scene ->
            fun appealed() = runBlocking { auth.appealFreeze("It was my brother"); anna.moderation.refresh() }
            // The appeal text counts as shown only after a fresh render.
            fun shown() = scene.render().let { "It was my brother" in scene.texts() }
            appealed()
            waitFor("the appeal") { shown() }
            // This row is kept from before the denial. It is reused below as a stale copy.
            val pending = anna.moderation.activePunishments!!.single()
            scene.click("Deny")
            waitFor("the denial") { !shown() }
            // A second decision from the stale row is refused as already made.
            anna.moderation.decideFreeze(pending, true)
            waitFor("the refusal") { anna.toast == "This appeal is already decided" }
            val denied = auth.getFreezeStatus()
            // A denial keeps the freeze in force and marks the appeal "denied".
            assertEquals(true to "denied", denied.frozen to denied.appealStatus)
            boris.container.changeLanguage(AppLanguage.English)
            // The frozen account's screen turns the denied status into "Appeal rejected". The
            // scene's texts are attached so a failure shows what was drawn.
            ImageComposeScene(800, 600) { FrozenScreen(boris.container, denied) }.use { it.render(); assertTrue("Appeal rejected" in it.texts(), it.texts().toString()) }
            // After the denial, the frozen account can appeal again, and the new appeal shows up
            // in the moderator's list.
            appealed()
            waitFor("the second appeal") { shown() }
            scene.click("Approve")
            // Approving the second appeal lifts the freeze on the server. The moderator's Active
            // list empties only after a re-render.
            until { !auth.getFreezeStatus().frozen }
            waitFor("the lifted freeze") { scene.render(); anna.moderation.activePunishments?.isEmpty() == true }
        }
        // Both outcomes reach the account, which reads them once the freeze is lifted.
        boris.notifications.reload()
        // One notification comes from the denial and one from the approval. They are checked in
        // the list's order: approval first, then rejection.
        until { boris.notifications.items.size == 2 }
        assertEquals(
            listOf("Appeal approved, the ban was lifted", "Appeal rejected"),
            boris.notifications.items.map { NotificationTextFormatter.formatNotification(it, AppLanguage.English) },
        )
    }

    @Test
    fun `a punishment's hours that are not whole punish no one, and whole hours give it an end`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        anna.container.changeLanguage(AppLanguage.English)
        anna.moderation.reportCategory = ModerationSection.Active
        ImageComposeScene(1400, 900) { ModerationScreen(anna) }.use { scene ->
            // Pressed where the Punish button is drawn, as a pointer would; a disabled button ignores it.
            fun punish() {
                scene.render()
                // Requiring an OnClick action skips plain "Punish" text. The last match in tree
                // order is taken as the button.
                val button = scene.nodes().last { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Punish" } && node.config.getOrNull(SemanticsActions.OnClick) != null
                }
                val at = button.boundsInWindow.center
                scene.sendPointerEvent(PointerEventType.Press, at)
                scene.sendPointerEvent(PointerEventType.Release, at)
            }
            scene.render()
            // Fields are filled by index: 0 is the reason, 1 the target's user id and 2 the hours.
            scene.type(0, "Spam")
            scene.type(1, boris.user.userId)
            // 1.5 is not a whole number of hours, so the press must start nothing.
            scene.type(2, "1.5")
            punish()
            // busy is still false right after the press, so no punishment request was sent.
            assertFalse(anna.moderation.busy)
            // With 2 whole hours the same press goes through. The resulting punishment has an end
            // time in until.
            scene.type(2, "2")
            punish()
            waitFor("the timed ban") { scene.render(); anna.moderation.activePunishments?.singleOrNull()?.until != null }
        }
    }

    @Test
    fun `the admin's stats count the range's new accounts, posts and streams`() = runBlocking {
        val alma = controller("Alma")
        // One post from a second account means the counters expect 2 users, 1 post and 0 streams.
        controller("Boris").postFeed.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        alma.moderation.reportCategory = ModerationSection.Stats
        alma.moderation.refresh()
        until { alma.moderation.stats != null }
        val stats = alma.moderation.stats!!
        assertEquals(listOf(2L, 1L, 0L), listOf("users", "posts", "streams").map { stats.counters.getValue(it).period })
        // The series has 30 entries. Its last entry holds both accounts, created during this test.
        assertEquals(30 to 2L, stats.series.size to stats.series.last().newUsers)
        // Both accounts are counted under the country "DE".
        assertEquals(listOf("DE" to 2L), stats.countries.map { it.key to it.count })
    }

    @Test
    fun `a moderator removes another account's post`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        // The post is created directly through the API so that it belongs to the other account.
        val post = boris.container.apiClient.api.createPost(com.belvalor.shared.data.network.CreatePostRequest(text = "Buy coins here", mediaId = null)).requireData()
        var removed = false
        // The target id is passed as a string. The callback runs once the removal is done.
        anna.moderation.deleteTargetThen("post", post.id.toString(), "Spam") { removed = true }
        until { removed }
        assertTrue(synchronized(server.store) { server.store.posts.none { it.id == post.id } })
    }

    @Test
    fun `selected reports are reviewed together`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        repeat(2) { boris.container.apiClient.api.submitReport(ReportRequest("user", anna.user.userId, listOf("spam"), "Spam $it")) }
        anna.moderation.refresh()
        until { anna.moderation.reports?.size == 2 }
        // Selection is set directly on the controller. The bulk review acts on these ids.
        anna.moderation.selectedIds = anna.moderation.reports!!.map { it.id }.toSet()

        anna.moderation.bulkReviewReports("rejected")
        until { !anna.moderation.busy && anna.moderation.reports?.isEmpty() == true }
        assertEquals(listOf("rejected", "rejected"), synchronized(server.store) { server.store.reports.map { it.status } })
        // After a bulk review the selection is cleared.
        assertTrue(anna.moderation.selectedIds.isEmpty())
    }

    @Test
    fun `the content queue approves one item and rejects another with a reason`() = runBlocking {
        val anna = controller("Anna")
        // Content records are added straight to the store under its lock, using ids from nextId,
        // because no client call in this test creates them.
        synchronized(server.store) {
            listOf("Castle", "Broken map").forEach {
                server.store.content += ContentRecord(server.store.nextId(), anna.user.userId, Instant.now()).apply { kind = "map"; title = it }
            }
        }
        anna.moderation.reportCategory = ModerationSection.Content
        anna.moderation.refresh()
        until { anna.moderation.contentItems?.size == 2 }
        // Items are picked out by title, so the test does not rely on the order the server lists
        // them in.
        val (castle, broken) = listOf("Castle", "Broken map").map { title -> anna.moderation.contentItems!!.single { it.title == title } }

        anna.moderation.approveContent(castle)
        until { !anna.moderation.busy && anna.moderation.contentItems?.size == 1 }
        // The reason " Dead link " is stored trimmed. An approved item keeps a null rejectReason.
        anna.moderation.rejectContent(broken, " Dead link ")
        until { !anna.moderation.busy && anna.moderation.contentItems?.isEmpty() == true }
        val stored = synchronized(server.store) { server.store.content.map { Triple(it.title, it.status, it.rejectReason) } }
        assertEquals(listOf(Triple("Castle", "approved", null), Triple("Broken map", "rejected", "Dead link")), stored)
    }

    @Test
    fun `an admin gives a role, a moderator may not`() = runBlocking {
        val alma = controller("Alma")
        val anna = controller("Anna")
        val boris = controller("Boris")
        // The role is read from the server's store rather than from any client's cached list.
        fun role() = synchronized(server.store) { server.store.user(boris.user.userId)!!.role }
        alma.moderation.reportCategory = ModerationSection.Users
        alma.moderation.refresh()
        until { alma.moderation.staffUsers != null }
        // The staff list shows the accounts in reverse of the order they were made here.
        assertEquals(listOf("@boris", "@anna", "@alma"), alma.moderation.staffUsers!!.map { it.username })

        // A moderator's role change is refused, so the stored role stays "user".
        anna.moderation.setUserRole(boris.user.userId, "moderator")
        until { !anna.moderation.busy }
        assertEquals("user", role())
        alma.moderation.setUserRole(boris.user.userId, "moderator")
        // The changed account is first in the list, so the test waits on that row's role.
        until { !alma.moderation.busy && alma.moderation.staffUsers?.first()?.role == "moderator" }
        assertEquals("moderator", role())
    }

    @Test
    fun `an announcement reaches everyone with its button`() = runBlocking {
        val alma = controller("Alma")
        val boris = controller("Boris")
        var sent = false
        // The last argument is a callback that runs once the announcement is sent.
        alma.moderation.sendAnnouncement("News", "Servers restart", "https://example.com/news", "Read", { sent = true })
        until { sent }
        // The announcement is read as another account, which shows that it reaches accounts other
        // than the sender.
        val shown = boris.container.apiClient.api.currentAnnouncement().requireData().announcement!!
        assertEquals(listOf("News", "Servers restart", "Read", "https://example.com/news"), listOf(shown.title, shown.text, shown.buttonText, shown.buttonUrl))
    }

    @Test
    fun `a banned username can't be registered until it is allowed again`() = runBlocking {
        val alma = controller("Alma")
        val auth = alma.container.authRepository
        // Registration needs a verified email first. The code is taken from the server's email
        // log. runBlocking is used because this local function is not suspending.
        fun register() = runBlocking {
            auth.sendEmailCode("troll@example.com", "en")
            auth.verifyEmailCode("troll@example.com", server.log.lastEmailCode("troll@example.com")!!)
            auth.register(RegisterRequest("Troll", "troll@example.com", "secret12", "@troll", "a", "c", "2000-01-31", "DE", "en", true))
        }
        alma.moderation.reportCategory = ModerationSection.Usernames
        // " @Troll " is stored as "troll": trimmed, with the @ dropped and lowercased. The admin
        // is recorded as the one who banned it.
        alma.moderation.banUsername(" @Troll ", "Rude", "")
        until { !alma.moderation.busy && alma.moderation.bannedUsernames?.size == 1 }
        assertEquals("troll" to "@alma", alma.moderation.bannedUsernames!!.single().let { it.username to it.bannedBy })
        // Registering "@troll" fails with an ApiException whose code is "username_taken".
        assertEquals("username_taken", (runCatching { register() }.exceptionOrNull() as ApiException).code)

        // Unbanning takes the stored form of the name, "troll", and removes its entry from the
        // list.
        alma.moderation.unbanUsername("troll")
        until { !alma.moderation.busy && alma.moderation.bannedUsernames?.isEmpty() == true }
    }

    @Test
    fun `an approved ban appeal lifts the ban in force and lets the account sign in again`() = runBlocking {
        val anna = controller("Anna")
        val boris = controller("Boris")
        anna.container.changeLanguage(AppLanguage.English)
        anna.moderation.punishTarget(PunishmentType.Ban, boris.user.userId, "Spam", 24)
        until { !anna.moderation.busy }
        // A banned account's sign-in returns LoginResult.Banned. That result carries the token
        // needed to appeal.
        val banned = boris.container.authRepository.login("boris@example.com", "secret12", stayLoggedIn = false) as LoginResult.Banned
        boris.container.authRepository.submitBanAppeal(banned.appealToken, "It was my brother")
        anna.moderation.reportCategory = ModerationSection.Appeals
        anna.moderation.refresh()
        until { anna.moderation.appeals?.size == 1 }
        val appeal = anna.moderation.appeals!!.single()
        // The appeal row joins the account's username, the ban's reason and the appeal text.
        assertEquals(listOf("@boris", "Spam", "It was my brother"), listOf(appeal.username, appeal.banReason, appeal.appealText))

        // The appeal is approved with an empty note. The account can then sign in again.
        anna.moderation.decideAppeal(appeal, true, "")
        until { !anna.moderation.busy && anna.moderation.appeals?.isEmpty() == true }
        assertTrue(boris.container.authRepository.login("boris@example.com", "secret12", stayLoggedIn = false) is LoginResult.Success)
        // The ban leaves Active and is marked lifted, as Lift does.
        anna.moderation.reportCategory = ModerationSection.Active
        anna.moderation.refresh()
        until { anna.moderation.activePunishments?.isEmpty() == true }
        anna.moderation.reportCategory = ModerationSection.Punishments
        anna.moderation.refresh()
        until { anna.moderation.punishments?.singleOrNull()?.reversedAt != null }
    }

    @Test
    fun `the screen's rows show the fields of reports, content, appeals, users with their id and stats, with one @`() = runBlocking {
        val alma = controller("Alma")
        val boris = controller("Boris")
        boris.container.apiClient.api.submitReport(ReportRequest("user", alma.user.userId, listOf("spam"), "Spams"))
        synchronized(server.store) {
            server.store.content += ContentRecord(server.store.nextId(), boris.user.userId, Instant.now()).apply { kind = "map"; title = "Castle" }
            // A ban with the appeal token "appeal-1" is placed straight in the store. The appeal
            // below uses the same token.
            server.store.user(boris.user.userId)!!.ban = Ban("Spam", null, "appeal-1", Instant.now().plusSeconds(3600))
        }
        boris.container.apiClient.api.submitBanAppeal(BanAppealRequest("appeal-1", "It was my brother"))
        alma.container.changeLanguage(AppLanguage.English)
        // For each section, the test switches reportCategory, waits for a row starting as
        // expected, and gathers the scene's texts. It then checks all of them together.
        val shown = ImageComposeScene(1400, 900) { ModerationScreen(alma) }.use { scene ->
            listOf(
                ModerationSection.Reports to "@boris · ",
                ModerationSection.Content to "map · Castle · @boris",
                ModerationSection.Appeals to "Boris · @boris · Spam · It was my brother",
                ModerationSection.Users to "Boris · @boris · user · ",
                ModerationSection.Stats to "users: total 2 · 30d 2 · before 0",
            ).map { (section, row) ->
                alma.moderation.reportCategory = section
                // Switching the section needs a recomposition, so the scene is rendered on every
                // check.
                waitFor("the $section rows") { scene.render(); scene.texts().any { it.startsWith(row) } }
                scene.texts()
            }.flatten()
        }
        // Usernames already begin with @, so a row showing "@@" would mean a second @ was added.
        // No row may contain a parenthesis.
        assertTrue(shown.none { "@@" in it || "(" in it })
        // The user row also carries the account's user id after its name and username.
        assertTrue(shown.any { it.startsWith("Boris · @boris") && boris.user.userId in it })
    }
}
