/*
 * Gathers admin statistics: keyed counters, stream minutes, active counts, a time series, and
 * country and version shares.
 */
package com.belvalor.shared.data.network

/**
 * Defaults give a "30d" range and a "day" bucket, zeroed nested counters, and empty lists and map.
 */
data class AdminStats(
    val range: String = "30d",
    val generatedAt: String = "",
    val since: String? = null,
    val launchedAt: String? = null,
    val counters: Map<String, AdminStatsCounter> = emptyMap(),
    val streamMinutes: AdminStatsCounter = AdminStatsCounter(),
    val active: AdminStatsActive = AdminStatsActive(),
    val liveNow: Long = 0L,
    val bucket: String = "day",
    val series: List<AdminStatsPoint> = emptyList(),
    val countries: List<AdminStatsShare> = emptyList(),
    val versions: List<AdminStatsShare> = emptyList()
)
