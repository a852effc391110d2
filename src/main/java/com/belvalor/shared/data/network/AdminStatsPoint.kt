/*
 * Holds one dated row of admin activity counts, each defaulting to zero.
 */
package com.belvalor.shared.data.network

data class AdminStatsPoint(
    val date: String = "",
    val newUsers: Long = 0,
    val streams: Long = 0,
    val messages: Long = 0,
    val posts: Long = 0
)
