/*
 * Shows the rewards area as one screen with a row of tabs: daily rewards, missions, levels,
 * achievements and referrals. The selected tab is local state, and each change asks the
 * progression ledger to load the data for that tab. The list below the tabs shows nothing until
 * that data is non-null in the ledger. The buttons call ledger actions, and each section reads the
 * ledger's busy or claiming flags to disable its buttons while work is in progress.
 * DailyRewardCalculator, MissionCalculator and AchievementCalculator turn ledger data into the
 * values shown, such as the claimable day, progress ratios, unopened rewards and achievement
 * standings.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.h.AchievementCalculator
import com.belvalor.desktop.app.h.DailyRewardCalculator
import com.belvalor.desktop.app.h.MissionCalculator
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * These tab keys are both the chip order and the only values the tab state can take, because the
 * initial tab is checked against this list and the chips only ever assign keys from it.
 */
private val REWARD_TABS = listOf("daily", "missions", "level", "achievements", "referrals")

/** Daily rewards, missions, levels, achievements and referrals, starting on [initialTab]. */
@Composable
fun RewardsScreen(controller: AppController, initialTab: String) {
    val app = controller.container
    val ledger = controller.progression
    // An initialTab not in REWARD_TABS falls back to "level", so "shop" opens the Levels tab.
    // Keying remember on initialTab resets the selection when the caller passes a different start
    // tab.
    var tab by remember(initialTab) { mutableStateOf(initialTab.takeIf { it in REWARD_TABS } ?: "level") }
    // The effect restarts whenever the tab changes, so switching back to a tab loads its data
    // again. Missions and levels both read ledger.progression, so both go through loadProgression.
    LaunchedEffect(tab) {
        when (tab) {
            "daily" -> ledger.loadDailyRewards()
            "achievements" -> ledger.loadAchievements()
            "referrals" -> ledger.loadReferrals()
            else -> ledger.loadProgression()
        }
    }
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AppText(app.pickByLanguage("Награды", "Rewards", "Belohnungen"), AppTypography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The else label can only be referrals, since the loop walks the fixed key list.
            REWARD_TABS.forEach { key ->
                val label = when (key) {
                    "daily" -> app.pickByLanguage("Ежедневные", "Daily", "Täglich")
                    "missions" -> app.pickByLanguage("Задания", "Missions", "Missionen")
                    "level" -> app.pickByLanguage("Уровни", "Levels", "Stufen")
                    "achievements" -> app.pickByLanguage("Достижения", "Achievements", "Erfolge")
                    else -> app.pickByLanguage("Рефералы", "Referrals", "Empfehlungen")
                }
                // Pressing a chip only changes tab, and the LaunchedEffect above then does the
                // loading.
                FilterChip(label, tab == key) { tab = key }
            }
        }
        // Any ledger message is shown in red above the list, on whichever tab is open.
        ledger.message?.let { AppText(it, AppTypography.bodyMedium, color = AppColors.lightRed) }
        // Since tab is always one of the five keys, the final else branch below handles only
        // referrals.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (tab) {
                "daily" -> ledger.dailyRewardState?.let { state ->
                    item {
                        StatLine(app.pickByLanguage("Получено коинов", "Coins earned", "Verdiente Coins"), state.earnedCoins.toString())
                        // The claim button is enabled only for a day above 0 while the ledger is
                        // not busy, so 0 from claimableDay means nothing can be claimed.
                        val day = DailyRewardCalculator.claimableDay(state)
                        AppButton(
                            app.pickByLanguage("Забрать награду", "Claim reward", "Belohnung abholen"),
                            { ledger.claimDailyReward(day) },
                            enabled = day > 0 && !ledger.isBusy,
                        )
                        // The amount from the last grant is shown under the button while
                        // dailyRewardGrant is non-null.
                        ledger.dailyRewardGrant?.let {
                            AppText("+${it.coins} " + app.pickByLanguage("коинов", "coins", "Coins"), color = AppColors.lightYellow)
                        }
                    }
                    // Each list item is one row of days. chunkByWeek gives the week rows, and
                    // extraDays is always added as one more row at the end.
                    items(DailyRewardCalculator.chunkByWeek(state.days) + listOf(DailyRewardCalculator.extraDays(state.days))) { week ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each day is shown as "day: coins", coloured by its state string.
                            // Unknown states use the neutral pale colour.
                            week.forEach { day ->
                                AppText(
                                    "${day.day}: ${day.coins}",
                                    AppTypography.bodySmall,
                                    color = when (day.state) {
                                        "claimed" -> AppColors.successGreen
                                        "available" -> AppColors.warningAmber
                                        "missed" -> AppColors.lightRed
                                        else -> AppColors.paleMint
                                    },
                                )
                            }
                        }
                    }
                }
                "missions" -> ledger.progression?.let { progression ->
                    item {
                        // Reroll is disabled while a claim is running, just like the Visit and
                        // Claim buttons below.
                        AppButton(
                            app.pickByLanguage("Сменить задания", "Reroll missions", "Missionen tauschen"),
                            ledger::rerollMissions,
                            enabled = !ledger.isClaiming,
                            role = DisplayRole.Secondary,
                        )
                    }
                    items(progression.missions) { mission ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The ratio is scaled and truncated, so 2 of 3 (0.666…) shows as 66%,
                            // not 67%.
                            AppText(
                                "${mission.key}: ${mission.progress}/${mission.target} " +
                                    "(${(MissionCalculator.missionProgress(mission) * 100).toInt()}%), +${mission.xp} XP",
                                AppTypography.bodyMedium,
                                Modifier.weight(1f),
                            )
                            // Visit shows only for missions with a non-blank URL that is not yet
                            // visited. The controller's openUrl is passed in so that the ledger
                            // can open the link itself.
                            if (mission.url.isNotBlank() && !mission.visited) {
                                AppButton(
                                    app.pickByLanguage("Перейти", "Visit", "Besuchen"),
                                    { ledger.visitMission(mission, controller::openUrl) },
                                    enabled = !ledger.isClaiming,
                                    height = 32.dp,
                                    role = DisplayRole.Secondary,
                                )
                            }
                            // Claim needs the mission done and unclaimed, no claim in progress,
                            // and the daily limit not reached. Any one of these failing disables
                            // it.
                            AppButton(
                                app.pickByLanguage("Забрать", "Claim", "Abholen"),
                                { ledger.claimMission(mission) },
                                enabled = mission.done && !mission.claimed && !ledger.isClaiming && !progression.dailyLimitReached,
                                height = 32.dp,
                            )
                        }
                    }
                }
                "level" -> ledger.progression?.let { progression ->
                    item {
                        // Level shows against the maximum level, and XP against the amount needed
                        // for the next level.
                        val standing = progression.standing
                        StatLine(app.pickByLanguage("Уровень", "Level", "Stufe"), "${standing.level} / ${progression.maxLevel}")
                        StatLine("XP", "${standing.xp} / ${standing.xpForNext}")
                        SectionTitle(app.pickByLanguage("Награды уровней", "Level rewards", "Stufenbelohnungen"))
                    }
                    // Only rewards that unopenedRewards returns are listed, and each Open button
                    // passes its reward to markRewardOpened.
                    items(MissionCalculator.unopenedRewards(progression.rewards)) { reward ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            AppText(
                                app.pickByLanguage("Уровень", "Level", "Stufe") + " ${reward.level}: ${reward.coins} " +
                                    app.pickByLanguage("коинов", "coins", "Coins"),
                                AppTypography.bodyMedium,
                                Modifier.weight(1f),
                            )
                            AppButton(app.pickByLanguage("Открыть", "Open", "Öffnen"), { ledger.markRewardOpened(reward) }, height = 32.dp)
                        }
                    }
                }
                "achievements" -> ledger.achievementCatalog?.let { catalog ->
                    val mine = ledger.myAchievements
                    item {
                        // countSteps returns a pair, reached and total, which is shown as for
                        // example "4 / 12".
                        val (reached, total) = AchievementCalculator.countSteps(catalog, mine)
                        StatLine(app.pickByLanguage("Ступени", "Steps", "Stufen"), "$reached / $total")
                        SectionTitle(app.pickByLanguage("Титулы", "Titles", "Titel"))
                    }
                    // myAchievements may be null, and then no titles are listed, though the
                    // catalog sections still render.
                    items(mine?.titles.orEmpty()) { title ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A title key with no match in the catalog's custom titles is shown as
                            // the raw key.
                            val name = catalog.customTitles.firstOrNull { it.key == title }?.name
                            AppText(name?.let { app.pickByLanguage(it.ru, it.en, it.de) } ?: title, AppTypography.bodyMedium, Modifier.weight(1f))
                            // Equip is disabled for the title already equipped. When mine is null
                            // the comparison is against null, so every title stays enabled.
                            AppButton(
                                app.pickByLanguage("Надеть", "Equip", "Anlegen"),
                                { ledger.equipTitle(title) },
                                enabled = mine?.equippedTitle != title,
                                height = 32.dp,
                            )
                        }
                    }
                    items(AchievementCalculator.filterAchievements(catalog, mine, "")) { achievement ->
                        val standing = AchievementCalculator.getStanding(achievement, mine?.progress?.firstOrNull { it.key == achievement.key })
                        // The value shows alone when there is no next threshold, for example "7",
                        // and otherwise as "7 / 10".
                        StatLine(
                            app.pickByLanguage(achievement.name.ru, achievement.name.en, achievement.name.de),
                            "${standing.shownValue}" + (standing.nextThreshold?.let { " / $it" } ?: ""),
                        )
                    }
                }
                else -> ledger.referralSummary?.let { summary ->
                    item {
                        // The referral link, invite count and earned coins come straight from the
                        // summary, shown as plain text.
                        StatLine(app.pickByLanguage("Ссылка", "Link", "Link"), summary.link)
                        StatLine(app.pickByLanguage("Приглашено", "Invited", "Eingeladen"), summary.invitedCount.toString())
                        StatLine(app.pickByLanguage("Заработано коинов", "Coins earned", "Verdiente Coins"), summary.coinsEarned.toString())
                        // Unlike the other action buttons on this screen, reset is not disabled by
                        // any busy flag.
                        AppButton(
                            app.pickByLanguage("Новая ссылка", "Reset link", "Neuer Link"),
                            ledger::resetReferralLink,
                            role = DisplayRole.Secondary,
                        )
                    }
                    // Each invited user is listed by display name only.
                    items(summary.invited) { AppText(it.displayName, AppTypography.bodyMedium) }
                }
            }
        }
    }
}
