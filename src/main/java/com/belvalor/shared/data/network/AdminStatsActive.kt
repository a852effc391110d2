/*
 * Active counts for now, day, week and month windows, each defaulting to zero.
 */
package com.belvalor.shared.data.network

data class AdminStatsActive(
    val now: Long = 0L,
    val day: Long = 0L,
    val week: Long = 0L,
    val month: Long = 0L
)
