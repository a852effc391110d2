/*
 * Enumerates eleven settings sections; each constant's ordinal follows the order declared here.
 */
package com.belvalor.desktop.ui.settings

enum class SettingsSection {
    Account, Connected, Builder, Privacy, Blocked, Notifications, Language, Window, Hotkeys, Minecraft, About
}
