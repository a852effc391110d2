/*
 * Turns mission, reward and deadline data into display values: progress ratios clamped to 0–1,
 * unopened rewards sorted by level, and the time remaining until an ISO timestamp.
 */
package com.belvalor.desktop.app.h

import com.belvalor.shared.data.network.LevelReward
import com.belvalor.shared.data.network.XpMission
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

object MissionCalculator {
    fun missionProgress(mission: XpMission): Float = 
        if (mission.target > 0) (mission.progress.toFloat() / mission.target).coerceIn(0f, 1f) else 0f

    fun unopenedRewards(list: List<LevelReward>): List<LevelReward> = 
        list.filter { !it.opened }.sortedWith(compareBy { it.level })

    /**
     * Unlike missionProgress, a non-positive max counts as full and returns 1.
     */
    fun ratio(current: Int, max: Int): Float = 
        if (max > 0) (current.toFloat() / max).coerceIn(0f, 1f) else 1f

    fun timeBetween(isoUntil: String?, now: Instant = Instant.now()): Triple<Long, Long, Long>? {
        val until = runCatching { OffsetDateTime.parse(isoUntil ?: "").toInstant() }.getOrNull() ?: return null
        val d = Duration.between(now, until)
        // Null, unparsable, past or current deadlines give null; otherwise days, leftover hours
        // and minutes, so 26h30m gives (1, 2, 30).
        return if (d.isNegative || d.isZero) null else Triple(d.toDays(), d.toHours() % 24, d.toMinutes() % 60)
    }
}
