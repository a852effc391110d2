/*
 * Bundles the grant from a daily reward claim with a reward state.
 */
package com.belvalor.shared.data.network

data class DailyRewardClaimResult(
    val grant: DailyRewardGrant = DailyRewardGrant(),
    val state: DailyRewardState = DailyRewardState(),
)
