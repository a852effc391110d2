package com.belvalor.desktop.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.belvalor.desktop.profile.AvatarSelectAction
import com.belvalor.desktop.profile.ProfileScreen
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.desktop.profile.ColumnLayoutResolver
import com.belvalor.desktop.profile.EffectSelectAction
import com.belvalor.desktop.profile.NoneShowcaseModeSetter
import com.belvalor.desktop.profile.ProfileGestures
import com.belvalor.desktop.profile.launchShowcaseAction
import com.belvalor.desktop.profile.SaveProfileAction
import com.belvalor.desktop.profile.SaveSocialLinks
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.AvatarCrop
import com.belvalor.shared.domain.model.DesktopColumns
import com.belvalor.shared.domain.model.ProfileLayout
import java.awt.image.BufferedImage
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.ReceivedGift

/**
 * StandInTest runs on Dispatchers.IO and supplies the server and scope used below.
 */
class ProfileViewModelTest : StandInTest(Dispatchers.IO) {
    /** A signed-up account's controller, built as the program builds it after sign-in. */
    private fun controller(name: String): AppController = signedUpController(server, scope, name.replaceFirstChar { it.uppercase() })

    @Test
    fun `open a profile, follow it and send a friend request that the other account accepts`() = runBlocking {
        val anna = controller("anna")
        val bob = controller("bob")

        // Each ProfileViewModel is bound to the viewing controller and the viewed user id; this
        // one is anna's view of bob.
        val bobSeenByAnna = ProfileViewModel(anna, bob.user.userId, scope).apply { loadProfileData() }
        until { bobSeenByAnna.profile != null }
        assertEquals("@bob", bobSeenByAnna.profile?.username)

        anna.postFeed.toggleFollow(bob.user.userId)
        // After the follow, updateFriendAction on anna's view leaves the friend state at outgoing.
        bobSeenByAnna.updateFriendAction()
        until { bobSeenByAnna.friendState.status == "outgoing" }

        val annaSeenByBob = ProfileViewModel(bob, anna.user.userId, scope).apply { loadProfileData() }
        until { annaSeenByBob.friendState.status == "incoming" }
        // On bob's side the same call turns the incoming request into friends.
        annaSeenByBob.updateFriendAction()
        until { annaSeenByBob.friendState.status == "friends" }

        val reopened = ProfileViewModel(anna, bob.user.userId, scope).apply { loadProfileData() }
        until { reopened.profile != null && reopened.friendState.status == "friends" }
        // One follower, from anna's follow earlier in this test.
        assertEquals(1, reopened.profile?.followers)
        assertNull(anna.toast)
        assertNull(bob.toast)
    }

    @Test
    fun `edit own name, handle, bio and note`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { own.profile != null }
        val error = mutableStateOf("")
        // The handle is passed without @ and the saved username comes back with it. The callback
        // updates both the controller and the open view model, so both show the new values.
        SaveProfileAction(
            anna.container.apiClient.api, own.profile!!, mutableStateOf("Anna B"), mutableStateOf("annab"), mutableStateOf("Hi"),
            mutableStateOf("Back at six"), { anna.onProfileLoaded(it); own.updateProfile(it) }, {}, anna.container, error, mutableStateOf(true),
        ).runSave(scope)
        assertEquals("", error.value)
        assertEquals(listOf("Anna B", "@annab", "Hi", "Back at six"), own.profile?.let { listOf(it.displayName, it.username, it.bio, it.profileNote) })
        assertEquals("@annab", anna.user.username)
    }

    @Test
    fun `upload an avatar cut to its crop, and a cover`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { own.profile != null }
        val picture = Files.createTempFile("wide", ".png").toFile()
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture)

        // The 200x100 picture with this crop must come back 50x50, while the cover is stored at
        // its full 200x100.
        own.uploadAvatar(picture, AvatarCrop(1f, 0.5f, 0.5f))
        until { own.profile?.avatarUri != null }
        own.uploadCover(picture)
        until { own.profile?.coverUri != null }
        val media = { key: String -> ImageIO.read(URL(server.baseUrl + "api/v1/media?key=" + URLEncoder.encode(key, "UTF-8"))) }
        assertEquals(50 to 50, media(own.profile!!.avatarUri!!).let { it.width to it.height })
        assertEquals(200 to 100, media(own.profile!!.coverUri!!).let { it.width to it.height })
        // The new avatar id reaches the controller's user too.
        assertEquals(own.profile?.avatarId, anna.user.avatarId)
        assertNull(anna.toast)
    }

    @Test
    fun `the sign-up's default avatars and covers are pictures the server serves, each its own colour`() = runBlocking {
        val catalog = controller("anna").container.authRepository.loadDefaultArt()
        // Six avatars and four covers, whose ten centre pixels must all differ.
        assertEquals(6 to 4, catalog.avatars.size to catalog.covers.size)
        val centres = (catalog.avatars + catalog.covers).map { ImageIO.read(URL(it.url)).let { image -> image.getRGB(image.width / 2, image.height / 2) } }
        assertEquals(10, centres.toSet().size)
    }

    @Test
    fun `choose favourite games, and another account sees them`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        // Waits for both the profile and the game catalogue, since ids are taken from the
        // catalogue next.
        until { own.profile != null && own.streamGames.isNotEmpty() }
        val picked = own.streamGames.take(2).map { it.id }
        own.updateFavoriteGames(picked)
        // The first two catalogue ids are saved and show up on the controller's user.
        until { anna.user.favoriteGames == picked }
        own.updateFavoriteGames((1..9).map { "Game $it" })
        until { anna.toast != null }
        // The nine-entry list ended in a toast, and the profile keeps the earlier pick.
        assertEquals(picked, own.profile?.favoriteGames)

        val bob = controller("bob")
        val seen = ProfileViewModel(bob, anna.user.userId, scope).apply { loadProfileData() }
        until { seen.profile != null }
        assertEquals(picked, seen.profile?.favoriteGames)
        // Its Info tab names the games as the picker does.
        bob.container.changeLanguage(AppLanguage.English)
        val names = own.streamGames.take(2).map { it.nameEn }
        ImageComposeScene(800, 900) { ProfileScreen(bob, anna.user.userId) }.use { scene ->
            waitFor("the Info tab") { scene.render(); "Info" in scene.texts() }
            scene.click("Info")
            waitFor("the games' names") { scene.render(); scene.texts().containsAll(names) }
            // None of the raw game ids may appear among the shown texts.
            assertTrue(picked.none { it in scene.texts() }, scene.texts().toString())
        }
    }

    @Test
    fun `another account's profile lists the achievements it has unlocked and no Steam play`() = runBlocking {
        val anna = controller("anna")
        anna.postFeed.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        val seen = ProfileViewModel(controller("bob"), anna.user.userId, scope).apply { loadProfileData() }
        // Waits for both the achievements and the Steam activity before asserting.
        until { seen.achievements.isNotEmpty() && seen.steamActivity != null }
        // After one post, the only achievement bob sees is titled "Author 1".
        assertEquals(listOf("Author 1"), seen.achievements.map { it.title })
        assertEquals(false, seen.steamActivity?.connected)
    }

    @Test
    fun `drag a profile section into the top column and keep the layout`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { own.profile != null }
        // The about section plus the default blocks, which the resolver splits into top, left and
        // right.
        val sections = listOf("about") + ProfileLayout.DEFAULT_BLOCKS
        val zones = ColumnLayoutResolver.split(sections, own.profile?.profileLayout?.desktop)
        // The top column above, left and right columns below it; each section a 40-high row.
        val columns = mutableStateMapOf(0 to Rect(0f, 0f, 400f, 90f), 1 to Rect(0f, 100f, 190f, 500f), 2 to Rect(210f, 100f, 400f, 500f))
        val bounds = mutableStateMapOf<String, Rect>()
        // Rows are 50 apart and 40 high: the second section in the left column gets Rect(0, 150,
        // 190, 190).
        listOf(zones.top, zones.left, zones.right).forEachIndexed { column, keys ->
            keys.forEachIndexed { row, key -> bounds[key] = columns.getValue(column).let { Rect(it.left, it.top + row * 50f, it.right, it.top + row * 50f + 40f) } }
        }
        // The column the socials block starts in: left (1) or right (2).
        val from = if (ProfileLayout.BLOCK_SOCIALS in zones.left) 1 else 2
        // These holders are the drag state that startDrag, moveDrag and endDrag share, called in
        // that order below.
        val source = mutableStateOf(zones)
        val hover = mutableStateOf(zones)
        val target = mutableStateOf(zones)
        val label = mutableStateOf("")
        val dragging = mutableStateOf(false)
        val start = mutableStateOf(Offset.Zero)
        val moved = mutableStateOf(Offset.Zero)
        val startRect = mutableStateOf(Rect.Zero)
        val endRect = mutableStateOf(Rect.Zero)
        val offset = Animatable(Offset.Zero, Offset.VectorConverter)
        // The drag starts at the centre of the socials block's rectangle.
        val press = bounds.getValue(ProfileLayout.BLOCK_SOCIALS).center
        ProfileGestures.startDrag(bounds, scope, start, hover, source, endRect, moved, target, label, dragging, offset, ProfileLayout.BLOCK_SOCIALS, press)
        // The delta Offset(100, 60) minus press puts the pointer at (100, 60), inside the top
        // column Rect(0, 0, 400, 90).
        ProfileGestures.moveDrag(
            scope, label, moved, start, hover, Density(1f), from, columns, mutableStateOf(columns.getValue(from)), bounds,
            mutableStateOf(1f), target, offset, endRect, ProfileLayout.BLOCK_SOCIALS, Offset(100f, 60f) - press,
        )
        // endDrag gets the columns in the order left, right, top.
        ProfileGestures.endDrag(
            scope, source, dragging, offset, startRect, endRect, target, label, hover, anna.container, anna, own,
            sections.associateWith { {} }, DesktopColumns(zones.left, zones.right, zones.top),
        )
        // The saved desktop layout reaching the controller's user marks the save as done.
        until { anna.user.profileLayout?.desktop != null }

        val reopened = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { reopened.profile != null }
        val saved = ColumnLayoutResolver.split(sections, reopened.profile?.profileLayout?.desktop)
        // Socials lands after about in the top column, and the section count is unchanged, so none
        // was lost or doubled.
        assertEquals(listOf("about", ProfileLayout.BLOCK_SOCIALS), saved.top)
        assertEquals(zones.getAllItems().size, saved.getAllItems().size)
        assertNull(anna.toast)
    }

    @Test
    fun `switch the showcase off, and another account sees it`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        // A new account's showcase starts in steam mode.
        until { own.showcase?.mode == "steam" }
        val loading = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val api = anna.container.apiClient.api
        // launchShowcaseAction runs the NoneShowcaseModeSetter; loading going false marks it
        // finished.
        launchShowcaseAction(scope, loading, error, own, anna.container) { NoneShowcaseModeSetter(api).execute() }
        until { !loading.value }
        val seen = ProfileViewModel(controller("bob"), anna.user.userId, scope).apply { loadProfileData() }
        until { seen.showcase != null }
        // Both the own view and bob's fresh view read none.
        assertEquals("none" to "none", own.showcase?.mode to seen.showcase?.mode)
        assertNull(error.value)
    }

    @Test
    fun `the effect an account wears shows on its profile to others`() = runBlocking {
        val anna = controller("anna")
        synchronized(server.store) { server.store.userByEmail("anna@example.com")!!.coins = 1000 }
        val shop = anna.store.apply { refreshAll() }
        until { shop.profileEffects != null && !shop.isLoading }
        shop.purchaseProfileEffect(shop.profileEffects!!.first())
        // Purchase and equip each wait for isLoading to drop and for the owned or equipped flag,
        // in that order.
        until { !shop.isLoading && shop.profileEffects!!.first().owned }
        shop.equipProfileEffect(shop.profileEffects!!.first())
        until { !shop.isLoading && shop.profileEffects!!.first().equipped }
        // Bob loads only the effect, not the whole profile.
        val seen = ProfileViewModel(controller("bob"), anna.user.userId, scope).apply { loadProfileEffect() }
        until { seen.effect != null }
        assertEquals(shop.profileEffects!!.first().id, seen.effect?.id)
    }

    @Test
    fun `wear an owned effect and frame from the own profile's pickers, and the default takes them off`() = runBlocking {
        val anna = controller("anna")
        val bob = controller("bob")
        synchronized(server.store) { server.store.userByEmail("anna@example.com")!!.coins = 1000 }
        val shop = anna.store.apply { refreshAll() }
        until { shop.profileEffects != null && shop.avatarFrames != null }
        val effect = shop.profileEffects!!.first()
        // A frame with a price, so it has to be bought first.
        val frame = shop.avatarFrames!!.first { it.price > 0 }
        shop.purchaseProfileEffect(effect)
        until { !shop.isLoading }
        shop.purchaseAvatarFrame(frame)
        until { !shop.isLoading }
        val api = anna.container.apiClient.api
        val message = mutableStateOf("")
        val effectId = mutableStateOf("")
        // Starts at the frame anna currently wears; the last checks compare the bare profile with
        // this holder.
        val frameId = mutableStateOf(anna.user.avatarFrameId)
        val seen = { ProfileViewModel(bob, anna.user.userId, scope).apply { loadProfileData() } }

        // With false, the actions put the bought effect and frame on; both update the state the
        // wait below reads.
        EffectSelectAction(false, effect, scope, message, api, {}, effectId, anna.container)()
        AvatarSelectAction(false, frame, scope, message, api, anna, frameId, anna.container)()
        until { effectId.value == effect.id && anna.user.avatarFrameId == frame.id }
        val worn = seen()
        until { worn.profile?.avatarFrameId == frame.id && worn.effect?.id == effect.id }

        // With true they select the default instead: effectId is emptied and the frame changes
        // away from the bought one.
        EffectSelectAction(true, effect, scope, message, api, {}, effectId, anna.container)()
        AvatarSelectAction(true, frame, scope, message, api, anna, frameId, anna.container)()
        until { effectId.value == "" && anna.user.avatarFrameId != frame.id }
        val bare = seen()
        until { bare.profile != null }
        assertEquals(frameId.value, bare.profile?.avatarFrameId)
        // Asks the server directly, as bob, whether anna still wears an effect.
        assertNull(bob.container.apiClient.api.userProfileEffect(anna.user.userId).requireData().effect)
        assertEquals("", message.value)
    }

    @Test
    fun `hide one received gift from others and sell another for its payout`() = runBlocking {
        val anna = controller("anna")
        val bob = controller("bob")
        synchronized(server.store) {
            listOf("heart", "pickle").forEach { code ->
                server.store.receivedGifts += ReceivedGift(server.store.nextId(), anna.user.userId, bob.user.userId, code, "dm", "", false, Instant.now())
            }
        }
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { own.gifts.size == 2 }
        // Destructuring follows the list order: pickle, added second, comes before heart.
        val (pickle, heart) = own.gifts

        own.setGiftHidden(heart, true)
        own.sellGift(pickle)
        // Selling pickle brings anna's wallet to 44 and removes it from her list, while the hidden
        // heart stays for her.
        until { anna.walletCoins == 44 && own.gifts.size == 1 }
        assertEquals(listOf(heart.id), own.gifts.map { it.id })
        // Bob sees neither gift: heart is hidden and pickle is sold.
        assertEquals(emptyList<Long>(), bob.container.apiClient.api.userGifts(anna.user.userId).requireData().map { it.id })
        assertNull(anna.toast)
    }

    @Test
    fun `saved social links show on the open own profile`() = runBlocking {
        val anna = controller("anna")
        val own = ProfileViewModel(anna, anna.user.userId, scope).apply { loadProfileData() }
        until { own.profile != null }
        val error = mutableStateOf<String?>(null)
        // The link is saved trimmed, and the checks come right after startSave with no wait.
        SaveSocialLinks(anna.container, mutableStateOf(mapOf("twitch" to " https://twitch.tv/anna ")), anna, own, {}, error, mutableStateOf(true)).startSave()
        assertNull(error.value)
        assertEquals(mapOf("twitch" to "https://twitch.tv/anna"), own.profile?.socialLinks)
        // The open view model and the controller's user end with the same links.
        assertEquals(own.profile?.socialLinks, anna.user.socialLinks)
    }
}
