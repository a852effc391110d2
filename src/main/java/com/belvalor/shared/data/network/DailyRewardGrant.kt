/*
 * Lists granted coins and frame and effect ids, defaulting to none.
 */
package com.belvalor.shared.data.network

data class DailyRewardGrant(
    val coins: Int = 0,
    val frameIds: List<String> = emptyList(),
    val effectIds: List<String> = emptyList(),
)
