/*
 * Carries one required flag that switches notifications on or off.
 */
package com.belvalor.shared.data.network

data class NotificationSettingsRequest(
    val notificationsEnabled: Boolean,
)
