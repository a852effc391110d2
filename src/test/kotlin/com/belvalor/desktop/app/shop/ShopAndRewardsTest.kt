package com.belvalor.desktop.app.shop

import com.belvalor.desktop.app.signedUpController
import com.belvalor.desktop.app.AppController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendStandIn

class ShopAndRewardsTest {
    private val server = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(): AppController = signedUpController(server, scope, "Anna")

    private fun setCoins(coins: Int) = synchronized(server.store) { server.store.userByEmail("anna@example.com")!!.coins = coins }

    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }

    @Test
    fun `a purchase the balance covers goes through and one it doesn't is refused`() = runBlocking {
        val controller = controller()
        val store = controller.stickerStore
        setCoins(150)
        store.refreshAll()
        until { store.avatarFrames != null && controller.walletCoins == 150 }
        val ring = store.avatarFrames!!.first { it.price == 100 }
        val crown = store.avatarFrames!!.first { it.price == 500 }

        store.purchaseAvatarFrame(ring)
        until { !store.isLoading && controller.walletCoins == 50 }
        assertTrue(store.avatarFrames!!.first { it.id == ring.id }.owned)

        store.purchaseAvatarFrame(crown)
        until { !store.isLoading }
        assertEquals(50, controller.walletCoins)
        assertFalse(store.avatarFrames!!.first { it.id == crown.id }.owned)
        store.refreshAll()
        until { store.avatarFrames!!.first { it.id == ring.id }.owned }
        assertFalse(store.avatarFrames!!.first { it.id == crown.id }.owned)
        assertEquals(50, controller.walletCoins)
    }

    @Test
    fun `claiming today's daily reward credits its coins`() = runBlocking {
        val controller = controller()
        val ledger = controller.coinLedger
        ledger.loadDailyRewards()
        until { ledger.dailyRewardState?.days?.isNotEmpty() == true }
        val today = ledger.dailyRewardState!!.today
        val coins = ledger.dailyRewardState!!.days.first { it.day == today }.coins

        ledger.claimDailyReward(today)
        until { controller.walletCoins == coins }
        assertEquals(coins, ledger.dailyRewardGrant?.coins)
        assertFalse(ledger.dailyRewardState!!.claimableToday)
    }
}
