/*
 * Carries one required enabled flag for daily reward notifications.
 */
package com.belvalor.shared.data.network

data class DailyRewardNotificationsRequest(
    val enabled: Boolean,
)
