/*
 * Pairs a key with its count, defaulting to an empty key and zero.
 */
package com.belvalor.shared.data.network

data class AdminStatsShare(
    val key: String = "",
    val count: Long = 0
)
