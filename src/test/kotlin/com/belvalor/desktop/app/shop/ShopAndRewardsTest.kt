/*
 * Exercises the store and progression view models of signed-up controllers against the backend:
 * purchases and equipping, gifts and cash-outs, daily rewards, missions and levels, titles,
 * referrals and the leaderboard. Balances are set by writing the backend's user store directly.
 * Results arrive in the background, so every action is followed by until on the state it should
 * change. The sums rely on a fresh account starting with no coins and no XP.
 */
package com.belvalor.desktop.app.shop

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.app.f.LeaderboardFilters
import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.until
import com.belvalor.desktop.ui.shop.SendGiftAction
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.StreamGiftItem
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShopAndRewardsTest : StandInTest(Dispatchers.IO) {
    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(): AppController = signedUpController(server, scope, "Anna")

    /**
     * Holds the store's monitor while writing the balance; the !! requires the account to exist
     * already.
     */
    private fun setCoins(coins: Int, email: String = "anna@example.com") =
        synchronized(server.store) { server.store.userByEmail(email)!!.coins = coins }

    @Test
    fun `a purchase the balance covers goes through and one it doesn't is refused`() = runBlocking {
        val controller = controller()
        val store = controller.store
        setCoins(150)
        store.refreshAll()
        // Waits for the catalog and for the wallet to show the balance set above.
        until { store.avatarFrames != null && controller.walletCoins == 150 }
        val ring = store.avatarFrames!!.first { it.price == 100 }
        val crown = store.avatarFrames!!.first { it.price == 500 }

        store.purchaseAvatarFrame(ring)
        // 150 - 100 leaves 50.
        until { !store.isLoading && controller.walletCoins == 50 }
        assertTrue(store.avatarFrames!!.first { it.id == ring.id }.owned)

        // 500 is more than the 50 left, so the purchase is refused and nothing changes.
        store.purchaseAvatarFrame(crown)
        until { !store.isLoading }
        assertEquals(50, controller.walletCoins)
        assertFalse(store.avatarFrames!!.first { it.id == crown.id }.owned)
        // A refresh from the backend shows that it kept the same state.
        store.refreshAll()
        until { store.avatarFrames!!.first { it.id == ring.id }.owned }
        assertFalse(store.avatarFrames!!.first { it.id == crown.id }.owned)
        assertEquals(50, controller.walletCoins)
    }

    @Test
    fun `claiming today's daily reward credits its coins`() = runBlocking {
        val controller = controller()
        val ledger = controller.progression
        ledger.loadDailyRewards()
        until { ledger.dailyRewardState?.days?.isNotEmpty() == true }
        val today = ledger.dailyRewardState!!.today
        val coins = ledger.dailyRewardState!!.days.first { it.day == today }.coins

        ledger.claimDailyReward(today)
        // The account starts with no coins, so the wallet equals that day's reward.
        until { controller.walletCoins == coins }
        assertEquals(coins, ledger.dailyRewardGrant?.coins)
        // Once claimed, today is no longer claimable.
        assertFalse(ledger.dailyRewardState!!.claimableToday)
    }

    @Test
    fun `a frame, an effect and a stream frame are put on and taken off`() = runBlocking {
        val controller = controller()
        val store = controller.store
        setCoins(1000)
        store.refreshAll()
        until { store.profileEffects != null && store.streamFrames != null && store.giftInventory != null && controller.walletCoins == 1000 }

        // 1000 - 100 leaves 900, the base for the sums below.
        store.purchaseAvatarFrame(store.avatarFrames!!.first { it.price == 100 })
        until { !store.isLoading }
        store.equipAvatarFrame(store.avatarFrames!!.first { it.price == 100 })
        until { !store.isLoading && controller.user.avatarFrameId == "gold_ring" }
        // Equipping the frame that is already on takes it off, and the avatar falls back to
        // pickle_neon.
        store.equipAvatarFrame(store.avatarFrames!!.first { it.equipped })
        until { !store.isLoading && controller.user.avatarFrameId == "pickle_neon" }

        val effect = store.profileEffects!!.first()
        store.purchaseProfileEffect(effect)
        until { !store.isLoading && controller.walletCoins == 900 - effect.price }
        store.equipProfileEffect(store.profileEffects!!.first { it.id == effect.id })
        until { !store.isLoading && store.profileEffects!!.single { it.equipped }.id == effect.id }
        // Equipping the worn effect again takes it off.
        store.equipProfileEffect(store.profileEffects!!.first { it.id == effect.id })
        until { !store.isLoading && store.profileEffects!!.none { it.equipped } }

        val frame = store.streamFrames!!.first()
        store.purchaseStreamFrame(frame)
        // Buying a stream frame puts it on straight away.
        until { !store.isLoading && store.streamFrames!!.first { it.id == frame.id }.equipped == true }
        assertEquals(900 - effect.price - frame.price!!, controller.walletCoins)
        // Selecting the worn stream frame takes it off; the refresh below confirms that nothing is
        // worn on the backend.
        store.selectStreamFrame(store.streamFrames!!.first { it.id == frame.id })
        until { !store.isLoading }
        store.refreshAll()
        until { store.streamFrames!!.none { it.equipped == true } && store.profileEffects!!.none { it.equipped } }
    }

    /** Sends [code] from [from] to [to] as the gift dialog's action does; the error it shows, if any. */
    private suspend fun sendGift(from: AppController, to: AppController, code: String): String? {
        val api = from.container.apiClient.api
        // The gift is looked up by code in the shop as the sender sees it.
        val gift: StreamGiftItem = api.streamGiftShop().requireData().gifts.first { it.code == code }
        val error = mutableStateOf<String?>(null)
        // Runs the gift dialog's action directly in the test's scope; the error state it writes is
        // read back as the result.
        SendGiftAction(
            api, to.user.userId, gift, to.user.displayName, mutableStateOf("For you"), mutableStateOf(false),
            from, from.container, {}, error, mutableStateOf(true),
        ).runWithScope(scope)
        return error.value
    }

    @Test
    fun `a gift sent to a user costs its price and one the balance can't cover is refused`() = runBlocking {
        val anna = controller()
        val boris = signedUpController(server, scope, "Boris")
        setCoins(100)

        // pickle takes 50 of the 100 coins.
        assertNull(sendGift(anna, boris, "pickle"))
        until { anna.walletCoins == 50 }
        // crown costs more than the 50 left, so the action reports an error.
        assertTrue(sendGift(anna, boris, "crown") != null)
        val messages = boris.container.apiClient.api.directChatMessages(anna.user.userId).requireData().messages
        // Only the delivered gift appears in the recipient's chat.
        assertEquals(listOf("pickle"), messages.mapNotNull { it.gift?.code })
        assertEquals(50, anna.container.apiClient.api.wallet().requireData().coins)
    }

    @Test
    fun `cashing out received gifts credits their payout`() = runBlocking {
        val anna = controller()
        val boris = signedUpController(server, scope, "Boris")
        setCoins(100)
        sendGift(anna, boris, "pickle")
        sendGift(anna, boris, "heart")
        val store = boris.store
        store.refreshAll()
        // Both gifts reach the recipient's inventory before any cash-out.
        until { store.giftInventory?.items?.size == 2 }

        store.cashOutGifts("pickle")
        // Cashing out pickle credits 44 and leaves only heart.
        until { !store.isLoading && boris.walletCoins == 44 }
        assertEquals(listOf("heart"), store.giftInventory!!.items.map { it.gift!!.code })
        // null cashes out everything left; heart adds 9, for 53 in all.
        store.cashOutGifts(null)
        until { !store.isLoading && boris.walletCoins == 44 + 9 }
        assertTrue(store.giftInventory!!.items.isEmpty())
    }

    @Test
    fun `a mission is visited and claimed, and rerolls past the free one need coins`() = runBlocking {
        val controller = controller()
        val ledger = controller.progression
        ledger.loadProgression()
        until { ledger.progression != null }
        val visit = ledger.progression!!.missions.first { it.kind == "visit" }
        val opened = mutableListOf<String>()

        // The visit callback receives the mission's URL to open, and the mission then reads done.
        ledger.visitMission(visit) { opened += it }
        until { ledger.progression!!.missions.first { it.key == visit.key }.done }
        assertEquals(listOf(visit.url), opened)
        ledger.claimMission(ledger.progression!!.missions.first { it.key == visit.key })
        until { ledger.progression!!.missions.first { it.key == visit.key }.claimed }
        // The account has no other XP, so its total equals this mission's XP.
        assertEquals(visit.xp.toLong(), ledger.progression!!.standing.totalXp)

        val before = ledger.progression!!.missions.map { it.key }
        // The first reroll is free and replaces the missions; after it, reroll.free reads false.
        ledger.rerollMissions()
        until { ledger.progression!!.missions.map { it.key } != before }
        assertFalse(ledger.progression!!.reroll!!.free)
        val after = ledger.progression!!.missions.map { it.key }
        // The next reroll needs coins this account lacks, so a toast shows and the backend keeps
        // the missions from the first reroll.
        ledger.rerollMissions()
        until { controller.toast != null }
        assertEquals(after, controller.container.apiClient.api.progression().requireData().missions.map { it.key })
    }

    @Test
    fun `claims that reach a level credit the level's coins`() = runBlocking {
        val controller = controller()
        val ledger = controller.progression
        // Writing a post completes the write_post mission.
        controller.postFeed.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        ledger.loadProgression()
        until { ledger.progression?.missions?.any { it.key == "write_post" && it.done } == true }
        ledger.visitMission(ledger.progression!!.missions.first { it.kind == "visit" }) {}
        until { !ledger.isClaiming && ledger.progression!!.missions.first { it.kind == "visit" }.done }
        ledger.claimMission(ledger.progression!!.missions.first { it.kind == "visit" })
        // The visit claim leaves the wallet at 0, so the coins below come only from the level
        // reached.
        until { !ledger.isClaiming && controller.walletCoins == 0 }

        ledger.claimMission(ledger.progression!!.missions.first { it.key == "write_post" })
        // Claiming write_post lifts the account to level 2, which credits 20 coins and adds an
        // unopened level-2 reward.
        until { controller.walletCoins == 20 && ledger.progression!!.standing.level == 2 }
        assertEquals(listOf(2 to false), ledger.progression!!.rewards.map { it.level to it.opened })
    }

    @Test
    fun `missions and the achievements on the way take an account that uses the program to level 5, where it may publish`() = runBlocking {
        val anna = controller()
        val ben = signedUpController(server, scope, "Ben")
        val ledger = anna.progression
        /** Claims each shown mission once it reads done. */
        suspend fun claim(vararg keys: String) = keys.forEach { key ->
            until { !ledger.isClaiming && ledger.progression?.missions?.firstOrNull { it.key == key }?.done == true }
            ledger.claimMission(ledger.progression!!.missions.first { it.key == key })
            until { !ledger.isClaiming && ledger.progression!!.missions.first { it.key == key }.claimed }
        }
        ledger.loadDailyRewards()
        until { ledger.dailyRewardState != null }
        // The daily reward is claimed first so that the daily_reward mission reads done.
        ledger.claimDailyReward(ledger.dailyRewardState!!.today)
        until { (anna.walletCoins ?: 0) > 0 }
        anna.postFeed.createPost("Hello", emptyList(), null, emptyList(), emptyList())
        ledger.loadProgression()
        until { ledger.progression != null }
        ledger.visitMission(ledger.progression!!.missions.first { it.kind == "visit" }) {}
        claim("daily_reward", "write_post", "visit_site")

        ledger.rerollMissions()
        // Waits after the reroll until follow_someone is among the missions.
        until { !ledger.isClaiming && ledger.progression!!.missions.any { it.key == "follow_someone" } }
        anna.postFeed.toggleFollow(ben.user.userId)
        ProfileViewModel(anna, ben.user.userId, scope).toggleLike()
        val api = anna.container.apiClient.api
        // Waits until the backend has recorded both the follow and the like, then reloads
        // progression.
        until { api.following(anna.user.userId).requireData().isNotEmpty() && api.profileLikeState(ben.user.userId).requireData().likedByMe }
        ledger.loadProgression()
        claim("follow_someone", "like_profile")
        until { ledger.progression!!.standing.level == 5 }
        // At level 5, contentConfig reports that the account may publish.
        assertTrue(api.contentConfig().requireData().canPublish)
    }

    @Test
    fun `an unlocked title is put on and a locked one is refused`() = runBlocking {
        val controller = controller()
        val ledger = controller.progression
        ledger.loadDailyRewards()
        until { ledger.dailyRewardState != null }
        // Claiming the daily reward gives the account the one title it can wear.
        ledger.claimDailyReward(ledger.dailyRewardState!!.today)
        until { controller.walletCoins != null && controller.walletCoins!! > 0 }
        ledger.loadAchievements()
        until { ledger.achievementCatalog != null && ledger.myAchievements?.titles?.isNotEmpty() == true }
        val title = ledger.myAchievements!!.titles.single()

        ledger.equipTitle(title)
        until { controller.container.apiClient.api.myAchievements().requireData().equippedTitle == title }
        // author_3 is not among the account's titles, so it is refused with a toast and the worn
        // title stays.
        ledger.equipTitle("author_3")
        until { controller.toast != null }
        assertEquals(title, ledger.myAchievements!!.equippedTitle)
    }

    @Test
    fun `the referral link is shown and a reset replaces it`() = runBlocking {
        val ledger = controller().progression
        ledger.loadReferrals()
        until { ledger.referralSummary != null }
        val first = ledger.referralSummary!!

        ledger.resetReferralLink()
        // A reset issues a new code, and the link is rebuilt to end with it.
        until { ledger.referralSummary!!.code != first.code }
        assertTrue(ledger.referralSummary!!.link.endsWith(ledger.referralSummary!!.code))
        assertNotEquals(first.link, ledger.referralSummary!!.link)
    }

    @Test
    fun `the board switches tabs, is searched and opens an entry's detail`() = runBlocking {
        val anna = signedUpController(server, scope, "Anna")
        val boris = signedUpController(server, scope, "Boris")
        // Mutual follows and one like give the first account 2 and the second 1 in the active
        // category.
        anna.container.apiClient.api.follow(boris.user.userId)
        boris.container.apiClient.api.follow(anna.user.userId)
        boris.container.apiClient.api.likeProfile(anna.user.userId).requireData()
        // A 4 by 4 PNG is enough for an avatar upload.
        val picture = Files.createTempFile("boris", ".png").toFile().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val borisProfile = ProfileViewModel(boris, boris.user.userId, scope).apply { uploadAvatar(picture, null) }
        until { borisProfile.profile?.avatarUri != null }
        val board = anna.leaderboard

        board.loadBoard()
        until { board.board != null }
        assertEquals("streamer", board.board!!.category)
        // The board opens on streamer, where neither account has an entry.
        assertTrue(board.board!!.entries.isEmpty())
        board.selectUser("active")
        until { board.board?.category == "active" }
        assertEquals(listOf("Anna" to 2L, "Boris" to 1L), board.board!!.entries.map { it.displayName to it.score })
        // Only the second account uploaded an avatar, so the first account's avatarUri is null.
        assertEquals(listOf(null, borisProfile.profile!!.avatarUri), board.board!!.entries.map { it.avatarUri })
        assertEquals(1, board.board!!.me!!.rank)

        board.searchText = "@bor"
        // The two helpers together list the entries that match the search text; "@bor" matches
        // only the second account.
        val shown = LeaderboardFilters.topThreeIfBlank(board.board!!.entries, board.searchText) +
            LeaderboardFilters.filterOutTopThree(board.board!!.entries, board.searchText)
        assertEquals(listOf("Boris"), shown.map { it.displayName })

        board.loadDetail(shown.single().userId)
        until { board.detail != null }
        // The second account's detail shows rank 2 in active, one follower gained and a 500-coin
        // prize.
        assertEquals("active" to 2, board.detail!!.category to board.detail!!.rank)
        assertEquals(1, board.detail!!.stats.followersGained)
        assertEquals(500, board.detail!!.prize!!.coins)
    }
}
