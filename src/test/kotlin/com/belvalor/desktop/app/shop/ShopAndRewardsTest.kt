package com.belvalor.desktop.app.shop

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.domain.model.LoginResult
import java.nio.file.Files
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
    private val dir = Files.createTempDirectory("shop")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    companion object {
        init {
            // The program's data folder is read once per JVM, so every test here shares one.
            if (System.getProperty("pickle.dataDir") == null) {
                System.setProperty("pickle.dataDir", Files.createTempDirectory("shop-data").toString())
            }
        }
    }

    /** A signed-up account's controller, built as the program builds it. */
    private fun controller(): AppController = runBlocking {
        val app = AppViewModel(scope, session = SessionStore(dir.resolve("session.bin"), sessionCodec()), serverUrl = server.baseUrl)
        app.authRepository.sendEmailCode("anna@example.com", "en")
        app.authRepository.verifyEmailCode("anna@example.com", server.log.lastEmailCode("anna@example.com")!!)
        val user = app.authRepository.register(
            RegisterRequest("Anna", "anna@example.com", "secret12", "@anna", "a", "c", "2000-01-31", "DE", "en", true),
        ) as LoginResult.Success
        AppController(app, scope, user.profile)
    }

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
