package com.belvalor.desktop.app.h

import com.belvalor.shared.data.network.DailyRewardDay
import com.belvalor.shared.data.network.DailyRewardState

/**
 * Today's day is preferred when it can be claimed; otherwise the earliest pending day, or 0 when
 * none is pending.
 */
object DailyRewardCalculator {
    fun claimableDay(state: DailyRewardState): Int = 
        if (state.claimableToday && state.today > 0) state.today 
        else state.claimable.minOrNull() ?: 0

    /**
     * Regroupe les jours 1 à 28, triés par jour, en lignes de 7 jours consécutifs.
     * Premier élément: 1..7, second: 8..14, etc.
     */
    fun chunkByWeek(allDays: List<DailyRewardDay>): List<List<DailyRewardDay>> =
        allDays
            .filter { it.day <= 28 }
            .sortedWith(compareBy { it.day })
            .chunked(7)

    /**
     * Récupère les jours supplémentaires (au-delà du 28e), triés par jour.
     */
    fun extraDays(allDays: List<DailyRewardDay>): List<DailyRewardDay> =
        allDays
            .filter { it.day > 28 }
            .sortedWith(compareBy { it.day })

    /**
     * Nombre de récompenses disponibles à réclamer.
     */
    fun claimableCount(state: DailyRewardState?): Int =
        if (state != null && state.visible) state.claimable.size else 0
}
