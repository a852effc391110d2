/*
 * Defines a closed set of app destinations: screens without input are singleton data objects, and
 * screens needing input are data classes carrying it. A when over AppDestination can therefore be
 * exhaustive, and destinations compare by value.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.ui.settings.SettingsSection

sealed interface AppDestination {
    data object HomeDestination : AppDestination
    data object HashtagsDestination : AppDestination
    /**
     * Two instances with the same name are equal, because data class equality compares name.
     */
    data class HashtagPostsDestination(val name: String) : AppDestination
    data object ConnectDestination : AppDestination
    data object StreamsDestination : AppDestination
    data object ServersDestination : AppDestination
    data object StudioDestination : AppDestination
    data object NotificationsDestination : AppDestination
    data object ShopDestination : AppDestination
    data object RatingDestination : AppDestination
    /**
     * Defaults to the "level" tab when no tab is named.
     */
    data class RewardsDestination(val initialTab: String = "level") : AppDestination
    data object ModerationDestination : AppDestination
    data object WatchDestination : AppDestination
    data object VoiceDestination : AppDestination
    data class ProfileDestination(val userId: String) : AppDestination
    /**
     * Omitting pane yields SettingsSection.Account.
     */
    data class SettingsDestination(val pane: SettingsSection = SettingsSection.Account) : AppDestination
}
