package com.belvalor.desktop.app

import com.belvalor.desktop.ui.settings.SettingsSection

/**
 * Each screen the app can navigate to; data classes carry the arguments a screen needs.
 */
sealed interface AppDestination {
    data object Home : AppDestination
    data object Hashtags : AppDestination
    data class HashtagPosts(val name: String) : AppDestination
    data object Connect : AppDestination
    data object Streams : AppDestination
    data object Servers : AppDestination
    data object Studio : AppDestination
    data object Notifications : AppDestination
    data object Shop : AppDestination
    data object Rating : AppDestination
    /**
     * Defaults to the "level" section when no section is named.
     */
    data class Rewards(val section: String = "level") : AppDestination
    data object Moderation : AppDestination
    data object Watch : AppDestination
    data class Profile(val userId: String) : AppDestination
    data class Settings(val pane: SettingsSection = SettingsSection.Account) : AppDestination
}
