/*
 * Holds Compose-observable state for daily rewards, XP missions, level rewards, achievements,
 * titles, badges and referrals, and turns UI actions into API calls launched in the supplied
 * scope. Each call is wrapped in runCatching. Results are written back into the state fields. Load
 * failures set message, while action failures show a toast through AppController. Some actions
 * write an optimistic copy first and restore the captured previous value if the call fails.
 * Successful claims fan out into a progression reload, a wallet refresh and sometimes a profile
 * reload.
 */
package com.belvalor.desktop.app.h

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.AchievementCatalogDto
import com.belvalor.shared.data.network.ClaimMissionResult
import com.belvalor.shared.data.network.DailyRewardGrant
import com.belvalor.shared.data.network.DailyRewardNotificationsRequest
import com.belvalor.shared.data.network.DailyRewardState
import com.belvalor.shared.data.network.EquipTitleRequest
import com.belvalor.shared.data.network.LevelReward
import com.belvalor.shared.data.network.MyAchievementsDto
import com.belvalor.shared.data.network.OpenedUnlocksRequest
import com.belvalor.shared.data.network.ProgressionState
import com.belvalor.shared.data.network.ReferralSummaryResponse
import com.belvalor.shared.data.network.SetShownBadgeRequest
import com.belvalor.shared.data.network.XpMission
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.withSafeCollections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProgressionViewModel(
    private val appContainer: AppController,
    private val scope: CoroutineScope,
) {
    /**
     * Both are getters, so the container and api are re-read on every access rather than captured
     * once at construction.
     */
    private val app get() = appContainer.container
    private val api get() = app.apiClient.api

    var dailyRewardState by mutableStateOf<DailyRewardState?>(null)
        private set
    /**
     * Unlike its neighbours, this setter is public; inside this class it is written only after a
     * successful daily claim.
     */
    var dailyRewardGrant by mutableStateOf<DailyRewardGrant?>(null)
    var message by mutableStateOf<String?>(null)
        private set
    var isBusy by mutableStateOf(false)
        private set
    var progression by mutableStateOf<ProgressionState?>(null)
        private set
    /**
     * The setter is renamed because the default JVM setter name would clash with the
     * setShownBadge(String) method declared below.
     */
    @set:JvmName("assignShownBadge")
    var shownBadge by mutableStateOf<String?>(null)
        private set
    var isClaiming by mutableStateOf(false)
        private set
    var lastReward by mutableStateOf<LevelReward?>(null)
        private set

    var achievementCatalog by mutableStateOf<AchievementCatalogDto?>(null)
        private set
    var myAchievements by mutableStateOf<MyAchievementsDto?>(null)
        private set
    var equippedTitle by mutableStateOf<String?>(null)
        private set
    var referralSummary by mutableStateOf<ReferralSummaryResponse?>(null)
        private set

    fun loadDailyRewards() {
        scope.launch {
            runCatching { api.dailyRewards().requireData() }
                .onSuccess { dailyRewardState = it; message = null }
                .onFailure { message = it.userFacingMessage(app.language) }
        }
    }

    fun claimDailyReward(day: Int) {
        // Non-positive days are rejected before any request, and isBusy blocks a second claim
        // until the running coroutine finishes.
        if (isBusy || day <= 0) return
        isBusy = true
        scope.launch {
            runCatching { api.claimDailyReward(day).requireData() }
                .onSuccess {
                    dailyRewardState = it.state
                    dailyRewardGrant = it.grant
                    appContainer.refreshWallet()
                }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
            // Reset after either outcome, because runCatching has already absorbed any failure.
            isBusy = false
        }
    }

    fun dismissRewardWarning() {
        // The warning is cleared locally at once; if the acknowledgement fails, nothing is
        // restored and it stays hidden until the next load.
        dailyRewardState = dailyRewardState?.copy(warningPending = false)
        scope.launch {
            runCatching { api.ackDailyRewardWarning().requireData() }
                .onSuccess { dailyRewardState = it }
        }
    }

    fun setRewardNotifications(enabled: Boolean) {
        // Captured so a failed request can roll back the optimistic toggle; when the state is
        // null, the copy is null too.
        val previous = dailyRewardState
        dailyRewardState = previous?.copy(notificationsEnabled = enabled)
        scope.launch {
            runCatching { api.setDailyRewardNotifications(DailyRewardNotificationsRequest(enabled)).requireData() }
                .onSuccess { dailyRewardState = it }
                .onFailure {
                    dailyRewardState = previous
                    appContainer.showToast(it.userFacingMessage(app.language))
                }
        }
    }

    private fun applyClaimResult(result: ClaimMissionResult) {
        // distinctBy keeps the first entry per level, so existing rewards win over duplicates from
        // the result. For example, current levels [2,3] plus result levels [3,4] gives [2, old 3,
        // 4]. A null progression stays null.
        progression = progression?.let { cur ->
            cur.copy(standing = result.standing, rewards = (cur.rewards + result.rewards).distinctBy { it.level })
        }
        // The profile refresh runs in its own coroutine, and its failure is ignored.
        scope.launch {
            runCatching { api.me().requireData() }
                .onSuccess { appContainer.onProfileLoaded(it.withSafeCollections()) }
        }
        // The full reload later replaces the locally merged progression.
        loadProgression()
        appContainer.refreshWallet()
        if (result.xpGained > 0) appContainer.showToast("+${result.xpGained} XP")
    }

    fun claimMission(mission: XpMission) {
        // isClaiming is shared with visitMission and rerollMissions, so only one of the three runs
        // at a time.
        if (isClaiming) return
        isClaiming = true
        scope.launch {
            runCatching { api.claimMission(mission.key).requireData() }
                .onSuccess { applyClaimResult(it) }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
            isClaiming = false
        }
    }

    fun visitMission(mission: XpMission, openUrl: (String) -> Unit) {
        if (isClaiming) return
        isClaiming = true
        scope.launch {
            runCatching { api.visitMission(mission.key).requireData() }
                .onSuccess {
                    // A blank URL skips opening, but progression is still reloaded.
                    if (mission.url.isNotBlank()) openUrl(mission.url)
                    loadProgression()
                }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
            isClaiming = false
        }
    }

    fun rerollMissions() {
        if (isClaiming) return
        isClaiming = true
        scope.launch {
            runCatching { api.rerollMissions().requireData() }
                .onSuccess { loadProgression(); appContainer.refreshWallet() }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
            isClaiming = false
        }
    }

    fun markRewardOpened(reward: LevelReward) {
        // Set before the request so the UI can show the reward at once; clearLastReward is the
        // only other writer.
        lastReward = reward
        // The reward matching by level is marked opened locally; the server result is never
        // checked against this.
        progression = progression?.let { cur ->
            cur.copy(rewards = cur.rewards.map { if (it.level == reward.level) it.copy(opened = true) else it })
        }
        scope.launch {
            // A failure here is swallowed, and the wallet is refreshed regardless.
            runCatching { api.markRewardOpened(reward.level).requireSuccess() }
            appContainer.refreshWallet()
        }
    }

    fun clearLastReward() {
        lastReward = null
    }

    // loadAchievements = catalog, then my-set; unopened unlocks get marked
    // as opened.
    fun loadAchievements() {
        // Both requests run in separate coroutines, so their finishing order is not fixed, and a
        // failure of the second is silent.
        scope.launch {
            runCatching { api.achievementCatalog().requireData() }
                .onSuccess { achievementCatalog = it; message = null }
                .onFailure { message = it.userFacingMessage(app.language) }
        }
        scope.launch {
            runCatching { api.myAchievements().requireData() }
                .onSuccess { my ->
                    myAchievements = my
                    val unopened = my.unopened.map { it.id }
                    if (unopened.isNotEmpty()) {
                        // The opened-marking result is ignored; myAchievements keeps the unopened
                        // list exactly as loaded.
                        runCatching { api.markAchievementsOpened(OpenedUnlocksRequest(unopened)).requireSuccess() }
                    }
                }
        }
    }

    fun equipTitle(title: String) {
        val previous = myAchievements
        myAchievements = previous?.copy(equippedTitle = title)
        scope.launch {
            // The profile is fetched only if equipping succeeds. A failure in either step restores
            // the previous achievements.
            runCatching {
                api.equipTitle(EquipTitleRequest(title)).requireData()
                api.me().requireData()
            }
                .onSuccess { appContainer.onProfileLoaded(it.withSafeCollections()) }
                .onFailure {
                    myAchievements = previous
                    appContainer.showToast(it.userFacingMessage(app.language))
                }
        }
    }

    /**
     * No optimistic update here; the new badge arrives through the reloaded profile.
     */
    fun setShownBadge(badge: String) {
        scope.launch {
            runCatching {
                api.setShownBadge(SetShownBadgeRequest(badge)).requireData()
                api.me().requireData()
            }
                .onSuccess { appContainer.onProfileLoaded(it.withSafeCollections()) }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
        }
    }

    fun loadReferrals() {
        scope.launch {
            // Failures are silent, so any earlier summary remains.
            runCatching { api.referrals().requireData() }.onSuccess { referralSummary = it }
        }
    }

    fun resetReferralLink() {
        scope.launch {
            // The server returns the whole updated summary, which replaces the current one.
            runCatching { api.resetReferralLink().requireData() }
                .onSuccess { referralSummary = it }
                .onFailure { appContainer.showToast(it.userFacingMessage(app.language)) }
        }
    }

    fun loadProgression() {
        scope.launch {
            // A failed load keeps the previous progression and only sets message.
            runCatching { api.progression().requireData() }
                .onSuccess { progression = it; message = null }
                .onFailure { message = it.userFacingMessage(app.language) }
        }
    }
}
