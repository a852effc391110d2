/*
 * A total, plus period and previous values, all defaulting to zero.
 */
package com.belvalor.shared.data.network

data class AdminStatsCounter(
    val total: Long = 0L,
    val period: Long = 0L,
    val previous: Long = 0L
)
