package com.belvalor.shared.data.network

/**
 * Тело запроса настроек Spotify: показывать ли на профиле.
 */
data class SpotifySettingsRequest(val showOnProfile: Boolean)
